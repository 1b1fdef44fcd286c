package com.brilavik.sdk.mobileprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brilavik.sdk.mobileprinter.codepage.CustomCharsetProvider;
import com.brilavik.sdk.mobileprinter.connection.Connector;
import com.brilavik.sdk.mobileprinter.connection.util.BluetoothConnector;
import com.brilavik.sdk.mobileprinter.connection.util.UsbConnector;
import com.brilavik.sdk.mobileprinter.connection.util.WiFiConnector;
import com.brilavik.sdk.mobileprinter.transfer.BluetoothDataTransporter;
import com.brilavik.sdk.mobileprinter.transfer.UsbDataTransporter;
import com.brilavik.sdk.mobileprinter.transfer.WiFiDataTransporter;
import com.brilavik.sdk.mobileprinter.utility.Code128Table;
import com.brilavik.sdk.mobileprinter.utility.Code93Table;
import com.brilavik.sdk.mobileprinter.utility.ConfigFileReader;
import com.brilavik.sdk.mobileprinter.utility.DitheringTool;
import com.brilavik.sdk.mobileprinter.utility.FileUtil;
import com.brilavik.sdk.mobileprinter.utility.Logging;
import com.brilavik.sdk.mobileprinter.utility.RLETool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * This class implements function of controlling the printer.
 *
 */
public class PrinterManager extends AbstractManager {

    private static final int FEED_LINE_MIN = 0x00;

    private static final int FEED_LINE_MAX = 0xff;

    private static final int FEED_LINE_DOT_MIN = -48;

    private static final int FEED_LINE_DOT_MAX = 8192;

    private static final int MARK_POSITION_FEED_MIN = -48;

    private static final int MARK_POSITION_FEED_MAX = 0xff;

    private static final int LOGO_IMAGE_SIZE_WIDTH_MIN = 1;

    private static final int LOGO_IMAGE_SIZE_WIDTH_MAX = 8192;

    private static final int LOGO_IMAGE_SIZE_HEIGHT_MIN = 1;

    private static final int LOGO_IMAGE_SIZE_HEIGHT_MAX = 2303+1;

    private static final int LOGO_DATA_SIZE_MAX = 917490;

    private static final int PAGEMODE_PRINT_WIDTH_DOT_MIN = 0x01;

    private static final int PAGEMODE_PRINT_WIDTH_DOT_MAX = 2399+1;

    private static final int PAGEMODE_PRINT_HEIGHT_DOT_MIN = 0x01;

    private static final int PAGEMODE_PRINT_HEIGHT_DOT_MAX = 2399+1;

    private static final int PAGEMODE_VERTICAL_POSITION_MIN = 0x00;

    private static final int PAGEMODE_VERTICAL_POSITION_MAX = 2399;

    private static final int HORIZONTAL_POSITION_MIN = 0x00;

    private static final int HORIZONTAL_POSITION_MAX = 2399;

    private static final int PAGEMODE_WIDTH_DOT_MIN = 0x00;

    private static final int PAGEMODE_WIDTH_DOT_MAX = 2399;

    private static final int PAGEMODE_HEIGHT_DOT_MIN = 0x00;

    private static final int PAGEMODE_HEIGHT_DOT_MAX = 2399;

    private static final int BINARY_BYTES_MIN = 1;

    private static final int BINARY_BYTES_MAX = 16384;

    private static final int TEXT_BYTES_MAX = 16384;

    private static final int STANDARD_MODE_AREA_LEFT_MARGIN_MIN = 0x0000;

    private static final int STANDARD_MODE_AREA_LEFT_MARGIN_MAX = 831;

    private static final int STANDARD_MODE_AREA_WIDTH_MIN = 0x0001;

    private static final int STANDARD_MODE_AREA_WIDTH_MAX = 832;

    private static final int LINE_SPACING_MIN = 0x00;

    private static final int LINE_SPACING_MAX = 0xff;

    private static final int RIGHT_SPACE_MIN = 0x00;

    private static final int RIGHT_SPACE_MAX = 0xff;

    private static final int LOGO_IMAGE_REGNUM_MIN = 0x00;

    private static final int LOGO_IMAGE_REGNUM_MAX = 99;

    private static final int STYLE_SHEET_REGNUM_MIN = 1;

    private static final int STYLE_SHEET_REGNUM_MAX = 4;

    private static final int WAWR_DATA_BUFFER_SIZE_MIN = 1;

    private static final int WAWR_DATA_BUFFER_SIZE_MAX = 10 * 1024 * 1024;

    private static final int READ_DATA_BUFFER_SIZE_MIN = 1;

    private static final int READ_DATA_BUFFER_SIZE_MAX = 4 * 1024;

    private static final int MAX_IMAGE_WIDTH_PIXELS = 2400;

    private static final int MAX_IMAGE_HEIGHT_PIXELS = 4095;

    private static final int RECTANGLE_DOT_MAX = 2400;

    private static final int RECTANGLE_START_X_MIN = 0;

    private static final int RECTANGLE_START_X_MAX = RECTANGLE_DOT_MAX - 5;

    private static final int RECTANGLE_START_Y_MIN = 0;

    private static final int RECTANGLE_START_Y_MAX = RECTANGLE_DOT_MAX - 5;

    private static final int RECTANGLE_WIDTH_MIN = 4;

    private static final int RECTANGLE_WIDTH_MAX = RECTANGLE_DOT_MAX - RECTANGLE_START_X_MIN;

    private static final int RECTANGLE_HEIGHT_MIN = 4;

    private static final int RECTANGLE_HEIGHT_MAX = RECTANGLE_DOT_MAX - RECTANGLE_START_Y_MIN;

    private static final int RECTANGLE_THICKNESS_MIN = 2;

    private static final int RECTANGLE_THICKNESS_MAX = 40;

    /**
     * The constant value to indicate the default module height of barcode.
     */
    private static final int BARCODE_MODULE_HEIGHT_DEFAULT = 162;

    /** The constant value to indicate the minimum timeout value. */
    private static final int TIMEOUT_MINIMUM = 1000;

    /** The constant value to indicate the maximum timeout value. */
    private static final int TIMEOUT_MAXIMUM = 90000;

    /** The constant value to define maximum size of read buffer. */
    private static final int MAX_READ_BUFFER_SIZE = 10 * 1024 * 1024;

    private static final int STYLE_SHEET_FILE_SIZE = 1024 * 1024;

    private static byte textScale = 0;

    /** The default time (millisecond) for command to complete sending. */
    private int mWriteTimeout = 10000;

    /** The default time (millisecond) to wait for response. */
    private int mResponseTimeout = 10000;

    /** The default value from config file of write timeout. */
    private int configWriteTimeout;

    /** The default value from config file of response timeout. */
    private int configResponseTimeout;

    /** Callback function listener is declared as private value. */
    private CallbackFunctionListener autoStatusUpdateListener = null;

    private final byte CLOSE_RESPONSE_CMD = (byte) 0x8a;
    private final int CLOSE_RESPONSE_TIMEOUT = 3000;

    /** A string that shows log tag. */
    public static final String TAG = PrinterManager.class.getSimpleName();

    public static final int CONNECT_TIMEOUT = 3000;
    public static final int RECONNECT_TIMEOUT = 30000;
    public static final int OPEN_TIMEOUT = 5000;

    private String clientAddress = "";

    private InternationalCharacterSet internationalCharacter;
    private CharacterSet codePage;
    /**
     * Instantiates a new printer manager.
     *
     * @param context the context
     */
    public PrinterManager(Context context){
        super(context);

        if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.toString())){
            internationalCharacter = InternationalCharacterSet.INT_CHAR_SET_JAPAN;
            codePage = CharacterSet.CODEPAGE_KATAKANA;
        }else{
            internationalCharacter = InternationalCharacterSet.INT_CHAR_SET_USA;
            codePage = CharacterSet.CODEPAGE_1252;
        }
    }

    /**
     * Open the printer connection.
     *
     * @param printerInterface Interface type.
     * @param printerModel Printer model name.
     * @param interfaceInfo If "printerInterface" is PRN_IF_TCP,
     *                      this value shows the IP address.
     *                      If "printerInterface" is PRN_IF_BT,
     *                      this value shows the BT MAC address.
     *                      If "printerInterface" is PRN_IF_USB, this value is ignored.
     * @param keepTime This value shows the keeping time for the connection.
     *                 If this value is smaller than 60, 60 is set to this value.
     *                 If this value is larger than 300, 300 is set to this value.
     * @param secureFlag Secure mode flag. If it is set to true, secure mode is used when connection.
     *                  If its value is false, non secure mode is used.
     * @throws PrinterException If "printerInterface" is empty, error code is ERR_PARAM.
     * "printerManager" connection is already opened, error code is ERR_OPENED.
     * connector.connect() is failed, error code is ERR_ACCESS.
     */
    synchronized public void open(PrinterInterface printerInterface, PrinterModel printerModel,
            String interfaceInfo, int keepTime, boolean secureFlag) throws PrinterException {
        Logging.i(TAG, clientAddress, "Open connection ========================");
        if(transporter != null) {
            Logging.e(TAG, clientAddress, "The connection has been opened!");
            throw new PrinterException(ErrorCode.ERR_OPENED, "The connection has been opened!");
        }

        if(printerModel != PrinterModel.PRN_MODEL_MP_A40){
            String msg = "Invalid printer model: " + printerModel;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        if(printerInterface == null){
            Logging.e(TAG, clientAddress, "printerInterface is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "printerInterface is empty!");
        }

        try {
            Logging.i(TAG, clientAddress, "Set up config file path.");
            ConfigFileReader.setConfigFile(context.getExternalFilesDir(null).getAbsolutePath());

            configWriteTimeout = Integer.parseInt(ConfigFileReader.get("WRITETIMEOUT", "1500"));
            configResponseTimeout = Integer.parseInt(ConfigFileReader.get("RESPONSETIMEOUT", "5000"));
        } catch (IOException | IllegalArgumentException e) {
            String msg = "Can not set up config file: " + e;
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_ACCESS, msg);
        }

        boolean isOpen = false;
        Connector connector = null;

        switch (printerInterface) {
            case PRN_IF_TCP:
                clientAddress = interfaceInfo;
                int keepAliveTime = 300;
                if (keepTime < 60) {
                    Logging.w(TAG, clientAddress, "Socket keeping time < 60(sec), set keeping time to 60(sec).");
                    keepAliveTime = 60;
                } else if (keepTime > 300) {
                    Logging.w(TAG, clientAddress, "Socket keeping time > 300(sec), set keeping time to 300(sec).");
                } else {
                    keepAliveTime = keepTime;
                }

                try {
                    final int port = Integer.parseInt(ConfigFileReader.get("DATAPORT", "9100"));
                    connector = new WiFiConnector(interfaceInfo, port, context, printerModel);
                    transporter = new WiFiDataTransporter(connector.connect(), keepAliveTime);
                    isOpen = transporter.isConnected();
                } catch (IOException | InterruptedException | IllegalArgumentException e) {
                    Logging.e(TAG, clientAddress, e.toString() + getClassLine(e));
                    throw new PrinterException(ErrorCode.ERR_ACCESS, e.toString());
                }
                break;

            case PRN_IF_BT:
                clientAddress = interfaceInfo;
                connector = new BluetoothConnector(interfaceInfo, secureFlag, context, printerModel);
                try {
                    transporter = new BluetoothDataTransporter(connector.connect()); 
                    isOpen = transporter.isConnected();
                } catch (IOException | InterruptedException e) {
                    Logging.e(TAG, clientAddress, e.toString());
                    throw new PrinterException(ErrorCode.ERR_ACCESS, e.toString() + getClassLine(e));
                }
                break;

            case PRN_IF_USB:
                clientAddress = "USB device";
                connector = new UsbConnector(context, printerModel);
                try {
                    transporter = new UsbDataTransporter(connector.connect()); 
                    isOpen = transporter.isConnected();
                } catch (IOException | InterruptedException e) {
                    Logging.e(TAG, clientAddress, e.toString());
                    throw new PrinterException(ErrorCode.ERR_ACCESS, e.toString() + getClassLine(e));
                }
                break;

            default:
                Logging.e(TAG, clientAddress, "Invalid interface!");
        }

        if (!isOpen) {
            String errorMsg = "Failed to start printer state monitor thread. Connection is not opened!";
            Logging.e(TAG, clientAddress, errorMsg);
            // A transporter that is not connected is released, so a later open can start afresh.
            if (transporter != null) {
                try {
                    transporter.getController().close();
                } catch (IOException e) {
                    Logging.w(TAG, clientAddress, "Fail to close controller: " + e.getMessage());
                }
                transporter = null;
            }
            throw new PrinterException(ErrorCode.ERR_ACCESS, errorMsg);
        }

        // printer status monitor thread start.
        transporter.startReceivingAndMonitoringThread();
        boolean isOnline = false;
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime < OPEN_TIMEOUT) {
            try {
                checkOfflineStatus();
                isOnline = true;
                break;
            } catch (PrinterException e) {}
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logging.w(TAG, clientAddress, e.getMessage());
            }
        }
        
        if (isOnline) {
            isOpened = isOnline & isOpen;
            try {
                writeAndWaitResponse(new byte[]{PrinterInformation.CMD_BYTE.GS.getByte(), 'a',
                        (byte)0xff}, 100, true, true);
            } catch (PrinterException e) {
                Logging.w(TAG, clientAddress, "The command which checks a printer status was failed");
            }
        }
        else {
            try {
                transporter.close();
            } catch (IOException | InterruptedException e1) {
                String msg = "Fail to close transporter: " + e1.getMessage();
                Logging.w(TAG, clientAddress, msg);
            } finally {
                transporter = null;
                Logging.i(TAG, clientAddress, "Set transporter = null");
                autoStatusUpdateListener = null;
                Logging.i(TAG, clientAddress, "Set callbackfunctionlistener = null");

                Logging.e(TAG, clientAddress, "Fail to open printer caused by timeout.");
                throw new PrinterException(ErrorCode.ERR_ACCESS, "Fail to open printer caused by timeout.");
            }
        }
    }

    /**
     * Close connection.
     *
     * @throws PrinterException If write fail, error code is ERR_CLOSE_FAIL.
     */
    synchronized public void close() throws PrinterException {
        Logging.i(TAG, clientAddress, "!! PrinterManager.close() is called !!");
        assertConnection(0);
        try {
            if (transporter == null) {
                Logging.e(TAG, clientAddress, "No connection exists.");
                throw new IOException("No connection exists.");
            }

            if (transporter.isBulkTransfering()) {
                Logging.w(TAG, clientAddress, "Bulktransfer is running. Stop it and clean up buffer.");
                transporter.finishBulkTransferWithoutSending();
            }

            try{
                checkErrorStatus();
                PrinterStatus status = getStatus();
                if(status.getErrOffline()){
                    throw new PrinterException(ErrorCode.ERR_OFFLINE, "Offline status.");
                }
                boolean receivedCloseResponse = false;
                byte[] writeByte = new byte[3];
                writeByte[0] = PrinterInformation.CMD_BYTE.DC2.getByte();
                writeByte[1] = 0x71;
                writeByte[2] = CLOSE_RESPONSE_CMD;

                long startTime = System.currentTimeMillis();
                int writePointer = transporter.getWritePointerLocation();
                write(writeByte, 0, CLOSE_RESPONSE_TIMEOUT, true);
                while(!receivedCloseResponse){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        String msg = "Failed to wait for response 0x8a: " + e;
                        Logging.e(TAG, clientAddress, msg);
                        throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
                    }
                    checkErrorStatus();
                    status = getStatus();
                    if(status.getErrOffline()){
                        throw new PrinterException(ErrorCode.ERR_OFFLINE, "Offline status.");
                    }
                    if (System.currentTimeMillis() - startTime > mResponseTimeout) {
                        String msg = "Failed to wait for response 0x8a: timeout(" + mResponseTimeout + " msec)";
                        Logging.e(TAG, clientAddress, msg);
                        throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
                    }
                    int writePointAfterWrite = transporter.getWritePointerLocation();
                    if((writePointer == writePointAfterWrite) || receivedCloseResponse) continue;
                    int readLength = 0;
                    if (writePointAfterWrite > writePointer) {
                        readLength = writePointAfterWrite - writePointer;
                    } else {
                        // The response ring buffer holds 4096 bytes.
                        int readSize = 4096 - writePointer;
                        readLength = readSize + writePointAfterWrite;
                    }

                    byte[] data = transporter.copyFromRing(writePointer, readLength);
                    writePointer = writePointAfterWrite;

                    for (byte b : data) {
                        if (CLOSE_RESPONSE_CMD == b) {
                            Logging.i(TAG, clientAddress, "Found processing response 0x8a");
                            receivedCloseResponse = true;
                            break;
                        }
                        Logging.d(TAG, clientAddress, String.format("Data 0x%02x != 0x8a, continue.", b));
                    }
                }
            }catch(PrinterException e){
                Logging.w(TAG, clientAddress, "Printer is in error state. Skip processing response step.");
                Logging.w(TAG, clientAddress, "Error state: " + e);
            }

            transporter.close();
        }catch(IOException | InterruptedException e) {
            throw new PrinterException(ErrorCode.ERR_CLOSE_FAIL, e.getMessage() + getClassLine(e));
        }finally {
            transporter = null;
            Logging.i(TAG, clientAddress, "Set transporter = null");
            isOpened = false;
            Logging.i(TAG, clientAddress, "Set isOpened = false");
            autoStatusUpdateListener = null;
            Logging.i(TAG, clientAddress, "Set callbackfunctionlistener = null");
            Logging.i(TAG, clientAddress, "======================== Connection closed.");
        }
    }

    /**
     * This method returns the latest printer status.
     * When data monitoring thread is not running, this method throws the exception.
     *
     * @return the status
     * @throws PrinterException Data monitor is not running, error code is ERR_NOT_MONITORING.
     */
    public PrinterStatus getStatus() throws PrinterException {
        assertConnection(0);
        if (!transporter.isMonitoring()) {
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }
        return transporter.getCurrentPrinterStatus();
    }

    /**
     * Register the callback function. <br>
     * Register the callback(listener) function to obtain an autonomous status update.
     * If a status update occurs and the callback function has already been registered,
     * the function is executed automatically. <br>
     * Only one listener can be used at a time. <br>
     *
     * @param callbackFunctionListener Callback function interface.
     * @throws PrinterException Register NULL pointer, error code is ERR_PARAM.
     * If a callback function is already registered, error code is ERR_INVALID_STATE.
     */
    public void startCallbackFunction(CallbackFunctionListener callbackFunctionListener) throws PrinterException {
        Logging.i(TAG, clientAddress, "Register callback function --------------------");
        assertConnection(0);
        if (autoStatusUpdateListener != null) {
            String msg = "startCallbackFunction() has already called.";
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_INVALID_STATE, msg);
        }
        
        autoStatusUpdateListener = callbackFunctionListener;
        
        try {
            transporter.registerStatusUpdateListener(autoStatusUpdateListener);
        } catch (NullPointerException e) {
            String msg = "startCallbackFunction() failed." + e.getMessage();
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_PARAM, e.getMessage());
        }
    }

    /**
     * Stop the callback function.
     *
     * @throws PrinterException When a callback function does not exist, error code is ERR_INVALID_STATE.
     */
    public void stopCallbackFunction() throws PrinterException {
        Logging.i(TAG, clientAddress, "Unregister callback function --------------------");
        assertConnection(0);
        if (autoStatusUpdateListener == null) {
            String msg = "CallbackFunctionListener is null!";
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_INVALID_STATE, msg);
        }

        transporter.unregisterStatusUpdateListener();
        autoStatusUpdateListener = null;
    }

    /**
     * Read binary data from printer.
     * If bufferSize is larger than 4096, it is set to 4096.
     *
     * @param bufferSize the buffer size
     * @return the binary data
     * @throws PrinterException this method performs parameter check and buffer check.
     * Upon abnormality, it throws exception and error code.
     */
    public byte[] read(int bufferSize) throws PrinterException {
        Logging.i(TAG, clientAddress, "read() start --------------------");

        assertConnection(0);


        if (bufferSize < READ_DATA_BUFFER_SIZE_MIN) {
            String msg = "bufferSize is invalid: " + bufferSize;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_DATA_SIZE_ZERO, msg);
        }
        if (bufferSize > READ_DATA_BUFFER_SIZE_MAX) {
            Logging.w(TAG, clientAddress, "Buffer size is larger than max, set it to max size "
                    + READ_DATA_BUFFER_SIZE_MAX);
            bufferSize = READ_DATA_BUFFER_SIZE_MAX;
        }

        int counter = 300;
        while (!transporter.isMonitoring() && transporter.isConnected() && counter > 0) {
            counter--;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }

        if (!transporter.isMonitoring()){
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }

        Logging.i(TAG, clientAddress, "-------------------- read() finished.");
        return transporter.copyFromRingAndUpdatePointer(bufferSize);
    }

    /**
     * Get read buffer size.
     *
     * @return the size
     * @throws PrinterException the printer exception
     */
    public int getReadSize() throws PrinterException {
        Logging.i(TAG, clientAddress, "getReadSize() start --------------------");
        assertConnection(0);

        if (!transporter.isMonitoring()){
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }

        int readSize = transporter.getReadSize();

        Logging.i(TAG, clientAddress, "Read size = " + readSize);
        Logging.i(TAG, clientAddress, "-------------------- getReadSize() finished.");
        return readSize;
    }

    private void write(byte[] binary, int offset, int waitTime_msec, boolean clean) throws PrinterException {
        _write(binary, offset, waitTime_msec, clean, false);
    }

    private void write(byte[] binary, int offset, int waitTime_msec, boolean clean, boolean isFlush) throws PrinterException {
        _write(binary, offset, waitTime_msec, clean, isFlush);
    }

    /**
     * Write binary data to printer.
     *
     * @param binary the binary data
     * @param offset data position to send
     * @throws PrinterException If offset is invalid, error code is ERR_PARAM.
     * If binary data is larger than 16384, error code is ERR_OVER_MAX_DATA_SIZE.
     * If buffer is full or sending fails, error code is ERR_WRITE_FAULT.
     */
    public void write(byte[] binary, int offset) throws PrinterException {
        if(offset > binary.length) {
            Logging.e(TAG, clientAddress, "offset is invalid!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "offset is invalid!");
        }
        if(offset < 0){
            Logging.e(TAG, clientAddress, "offset is invalid!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "offset is invalid!");
        }
        if(binary.length > BINARY_BYTES_MAX){
            Logging.e(TAG, clientAddress, "binary size is larger than " + BINARY_BYTES_MAX);
            throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE, "binary size is larger than " + BINARY_BYTES_MAX);
        }
        _write(binary, offset, mWriteTimeout, false, true);
    }

    synchronized private void _write(byte[] binary, int offset, int waitTime_msec, boolean clean, boolean isFlush) throws PrinterException {
        Logging.i(TAG, clientAddress, "write() start --------------------");

        assertConnection(1);
        if (binary == null || binary.length < 1) {
            String msg = "Data is empty!";
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_DATA_SIZE_ZERO, msg);
        }
        
        try {
            transporter.send(Arrays.copyOfRange(binary, offset, binary.length), waitTime_msec, clean, isFlush);
        } catch (IllegalArgumentException e) {
            String msg = "Write buffer is full!";
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
        } catch (IOException e) {
            String msg = "Fail to send data!";
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
        } catch (PrinterException e) {
            String msg = e.getMessage();
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw e;
        }

        Logging.i(TAG, clientAddress, "-------------------- write() finished.");
    }

    /**
     * Print the specified string.<br>
     * If a '\n' character is included in the string, a paper feed is done.
     *
     * @param item character string to be printed
     * @throws PrinterException If text is empty, error code is ERR_PARAM.
     * If text data is larger than 16384, error code is ERR_OVER_MAX_DATA_SIZE.
     * If text encoding to the code page failed or text contains a character which is not supported
     * in the specified code page, error code is ERR_ENCODE_FAILED.
     * If text data write to printer failed, error code is ERR_WRITE_FAULT.
     */
    public void printText(String item) throws PrinterException {
        Logging.i(TAG, clientAddress, "printText() start --------------------");
        assertConnection(2);
        if (item == null || item.isEmpty()) {
            String msg = "Text is empty!";
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        if(item.getBytes().length > TEXT_BYTES_MAX){
            String msg = "Text size is bigger then " + TEXT_BYTES_MAX;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE, msg);
        }

        List<Byte> buffer = new LinkedList<Byte>();
        buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
        buffer.add((byte)'t');
        buffer.add((byte)codePage.getIntValue());
        buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
        buffer.add((byte)'R');
        buffer.add((byte)internationalCharacter.getIntValue());
        buffer.add(PrinterInformation.CMD_BYTE.FS.getByte());
        buffer.add((byte)'C');
        if(codePage.getIntValue() == CharacterSet.CODEPAGE_KATAKANA.getIntValue()){
            buffer.add((byte)0x01);
        }else{
            buffer.add((byte)0x00);
        }
        buffer.add(PrinterInformation.CMD_BYTE.FS.getByte());
        buffer.add((byte)'.');

        try {
            byte[] textData = encode(item, codePage);

            StringBuilder encodedHex = new StringBuilder();
            int loggedCount = 0;
            if(textData.length > 1000) loggedCount = 1000;
            else loggedCount = textData.length;
            for(int i = 0; i < loggedCount; i++) {
                encodedHex.append(String.format("%02X ", textData[i]));
            }
            if(textData.length > 1000) encodedHex.append("...");
            Logging.i(TAG, clientAddress, "Encode text: " + encodedHex.toString());

            for(byte b : textData){
                buffer.add(b);
            }
        } catch (UnsupportedEncodingException | CharacterCodingException e) {
            String msg = "Encode not support! " + e;
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_ENCODE_FAILED, msg);
        }

        byte[] inByte = new byte[buffer.size()];

        for(int i=0; i<inByte.length; i++) {
            inByte[i] = buffer.get(i);
        }

        Logging.i(TAG, clientAddress, "String data size = " + inByte.length);

        write(inByte, 0, mWriteTimeout, false, true);
        Logging.i(TAG, clientAddress, "-------------------- printText() finished.");
    }

    private byte[] encode(String text, CharacterSet codePage)
            throws UnsupportedEncodingException, CharacterCodingException {

        if (CharacterSet.notsupported.contains(codePage)) {
            CharsetEncoder utf16les = Charset.forName("UTF-16LE").newEncoder();

            ByteBuffer inBuffer = utf16les.encode(CharBuffer.wrap(text));

            CustomCharsetProvider provider = new CustomCharsetProvider();
            Charset charset = provider.charsetForName(codePage.getCodePage());
            CharsetDecoder charSetDecoder = charset.newDecoder();
            CharBuffer cb = charSetDecoder.decode(inBuffer);

            byte[] bytes = new byte[cb.length()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) cb.charAt(i);
            }
            return bytes;
        } else {
            if (codePage == CharacterSet.CODEPAGE_KATAKANA) {
                // Replace the yen sign with a backslash before encoding.
                text = text.replaceAll("\u00a5", "\\\\");
            }
            byte[] bytes = text.getBytes(codePage.getCodePage());

            byte[] notAcceptedValue;
            if (codePage == CharacterSet.CODEPAGE_KATAKANA) {
                notAcceptedValue = new byte[] {-4, -4};
            } else if (codePage == CharacterSet.CODEPAGE_864) {
                notAcceptedValue = new byte[] {(byte)0x7f};
            } else {
                notAcceptedValue = new byte[] {0x1a};
            }

            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == notAcceptedValue[0]) {
                    if (notAcceptedValue.length == 2 && bytes.length > i) {
                        if (i < bytes.length - 1 && bytes[i + 1] == notAcceptedValue[1]) {
                            throw new UnsupportedEncodingException("Unsupported char found: 0x"
                                    + String.format("%02X%02X", bytes[i], bytes[i+1]));
                        }
                    } else if (codePage == CharacterSet.CODEPAGE_864) {
                        char c = text.charAt(i);
                        if (c == 0x20AC) {
                            bytes[i] = (byte)0xA7;
                        } else if (c == 0xFEC1) {
                            bytes[i] = (byte)0xD7;
                        } else if (c == 0xFEC5) {
                            bytes[i] = (byte)0xD8;
                        } else if (c == 0x0651) {
                            bytes[i] = (byte)0xF1;
                        } else {
                            throw new UnsupportedEncodingException("Unsupported char found: 0x"
                                    + String.format("%02X", bytes[i]));
                        }
                    } else {
                        throw new UnsupportedEncodingException("Unsupported char found: 0x"
                                + String.format("%02X", bytes[i]));
                    }
                }
            }
            return bytes;
        }
    }

    /**
     * Print the data file.<br>
     * Images are made binary with error diffusion dithering.
     *
     * @param filePath Path of the file to print. It must be stored in the phone.
     * If jpeg,jpg, png or bmp file is used, its resolution must be equal or smaller than MAX_IMAGE_WIDTH_PIXELS *
     * MAX_IMAGE_HEIGHT_PIXELS.
     * @throws PrinterException If file size is larger than max image width or max image height, error code is ERR_FILE_INVALID.
     * If file type is not supported, error code is ERR_FILE_INVALID
     * If image where write to printer failed, error code is ERR_WRITE_FAULT.
     */
    public void sendDataFile(String filePath) throws PrinterException {
        sendDataFile(filePath, Dithering.DITHERING_ERRORDIFFUSION);
    }

    /**
     * Print the data which specifies dithering.<br>
     * The way to make the image a binary is specified in the parameter.
     *
     * @param filePath Path of the file to print. It must be stored in the phone.
     * If jpeg,jpg, png or bmp file is used, its resolution must be equal or smaller than MAX_IMAGE_WIDTH_PIXELS *
     * MAX_IMAGE_HEIGHT_PIXELS.
     * @param dither Dithering type.
     * @throws PrinterException If file size is larger than max image width or max image height, error code is ERR_FILE_INVALID.
     * If file type is not supported, error code is ERR_FILE_INVALID
     * If image where write to printer failed, error code is ERR_WRITE_FAULT.
     */
    public void sendDataFile(String filePath, Dithering dither) throws PrinterException {
        Logging.i(TAG, clientAddress, "sendDataFile() start --------------------");
        assertConnection(2);
        File file = new File(filePath);

        int stateFile = -1;
        String fileType = assertFileValidity(filePath);
        switch(fileType){
            case "bmp":
                stateFile = 0;
                break;
            case "jpg":
                stateFile = 1;
                break;
            case "jpeg":
                stateFile = 2;
                break;
            case "png":
                stateFile = 3;
                break;
            case "txt":
                stateFile = 4;
                break;
            case "html":
                stateFile = 5;
                break;
            case "htm":
                stateFile = 6;
                break;
            case "bin":
                stateFile = 7;
                break;
            case "dat":
                stateFile = 8;
                break;
        }

        switch (stateFile) {
            case 0:
            case 1:
            case 2:
            case 3:// bmp, jpg, jpeg, png
                handleImage(file, dither);
                break;

            case 4:// txt
                handleText(file);
                break;

            case 5:
            case 6:// html, htm
                handleHtml(file);
                break;

            case 7:
            case 8:// bin, dat
                handleBinary(file);
                break;

            default:// else file type
                Logging.e(TAG, clientAddress, "File type not support!");
                throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }

        Logging.i(TAG, clientAddress, "-------------------- sendDataFile() finished.");
    }

    private void handleImage(File file, Dithering dither) throws PrinterException{
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            String mimeType = options.outMimeType;
            
            // The type stays null when the file cannot be decoded.
            if (mimeType != null && (mimeType.equals("image/bmp") || mimeType.equals("image/jpeg")
                    || mimeType.equals("image/png"))) {
                Logging.i(TAG, clientAddress, "Image size: " 
                        + options.outWidth + " x " + options.outHeight);
                
                if (options.outWidth > MAX_IMAGE_WIDTH_PIXELS
                        || options.outHeight > MAX_IMAGE_HEIGHT_PIXELS) {
                    Logging.e(TAG, clientAddress, "File size is over max size.");
                    throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File size is over max size.");
                }

                // Generates binary print image data to print.
                options.inJustDecodeBounds = false;
                options.inMutable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                Bitmap setBitmap = bitmap;

                if (bitmap.hasAlpha()) {
                    Logging.i(TAG, clientAddress, "bitmap.hasAlpha is ture.");
                    setBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(setBitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, options.outWidth, options.outHeight, paint);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }

                byte[] imageData;

                if (dither == Dithering.DITHERING_ERRORDIFFUSION) {
                    int[] argbBuffer = new int[options.outWidth * options.outHeight];
                    setBitmap.getPixels(argbBuffer, 0, options.outWidth, 0, 0,
                            options.outWidth, options.outHeight);
                    DitheringTool dithering = new DitheringTool(options.outWidth, options.outHeight, argbBuffer);
                    imageData = dithering.dither(); 
                } else {
                    // Generate binary print image data to print
                    Bitmap dstBitmap = FileUtil.getMonoChromeImage(setBitmap);
                    imageData = FileUtil.getRasterBitImage(dstBitmap);
                }
                
                RLETool rleTool = new RLETool(imageData, (options.outWidth + 7) / 8);
                rleTool.optimizePrintData();
                byte[] inByte = DitheringTool.generatePrintImageCommand(
                                    rleTool.getCompressedData(),
                                    (options.outWidth + 7) / 8,
                                    options.outHeight,
                                    rleTool.isCompressed());
                write(inByte, 0, mWriteTimeout, false, true);
            } else {// else image type
                Logging.e(TAG, clientAddress, "Mime type not support: " + mimeType);
                throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "Mime type not support: " + mimeType);
            }
        } catch (OutOfMemoryError error) {
            throw new PrinterException(ErrorCode.ERR_WORKAREA_NO_MEMORY, "Specified memory size is insufficient.");
        }
    }

    private void handleText(File file) throws PrinterException{
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            
            // Skip a leading byte order mark; otherwise read from the start again.
            char[] buf = new char[1];
            bufferedReader.read(buf, 0, buf.length);
            if (buf[0] != 0xfeff) {
                bufferedReader.close();
                fileReader = new FileReader(file);
                bufferedReader = new BufferedReader(fileReader);
            }

            StringBuilder stStringBuilder = new StringBuilder();
            String stLine = null;
            while ((stLine = bufferedReader.readLine()) != null) {
                stStringBuilder.append(stLine + "\n");
            }

            bufferedReader.close();
            printText(stStringBuilder.toString());
        } catch (IOException e) {
            Logging.e(TAG, clientAddress, e.getMessage() + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, e.getMessage());
        }
    }

    private void handleHtml(File file) throws PrinterException{
        byte[] inByteSetCmd = {
                (byte)'\u001D',
                (byte)'\u007B',
                (byte)'\u0030',
        };

        handleBinaryWithCmd(file, inByteSetCmd);
    }

    private void handleBinary(File file) throws PrinterException{
        byte[] inputByteArray = {};

        handleBinaryWithCmd(file, inputByteArray);
    }

    private void handleBinaryWithCmd(File file, byte[] inputByteCmd) throws PrinterException{
        int numberToRead = (int)file.length();

        byte[] buffer = new byte[inputByteCmd.length + numberToRead];
        System.arraycopy(inputByteCmd, 0, buffer, 0, inputByteCmd.length);

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(buffer, inputByteCmd.length, numberToRead);
            fileInputStream.close();

            write(buffer, 0, mWriteTimeout, false, true);
        } catch (IOException e) {
            Logging.e(TAG, clientAddress, e.getMessage() + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, e.getMessage());
        }
    }

    /**
     * Write data to printer and get printer's response.
     *
     * @param binary the binary data
     * @param readDataBufferSize response buffer size
     * @param isContinue true: finish response data acquisition when no new data arrives after
     * more than one byte was received, or on timeout with such data.
     * false: wait until the response buffer is full.
     * @param isCopy true: binary data include asb information.
     * false: binary data do not include asb information.
     * @return the byte[] data says the printer response
     * @throws PrinterException If binary data is empty, error code is ERR_DATA_SIZE_ZERO.
     * If binary data is larger than 16384, error code is ERR_OVER_MAX_DATA_SIZE.
     * If readDataBufferSize is smaller than 1, error code is ERR_DATA_SIZE_ZERO.
     * If wait and receive response data from printer is timeout, error code is ERR_TIMEOUT.
     */
    public byte[] writeAndWaitResponse(byte[] binary, int readDataBufferSize,
            boolean isContinue, boolean isCopy) throws PrinterException {
        Logging.i(TAG, clientAddress, "writeAndWaitResponse() start --------------------");
        assertConnection(1);
        if(binary != null && binary.length < BINARY_BYTES_MIN){
            String msg = "binary size is smaller than " + BINARY_BYTES_MIN;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_DATA_SIZE_ZERO, msg);
        }
        if(binary.length > BINARY_BYTES_MAX){
            String msg = "binary size is larger than " + BINARY_BYTES_MAX;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE, msg);
        }
        if (readDataBufferSize < READ_DATA_BUFFER_SIZE_MIN) {
            String msg = "read data buffer size is smaller than " + READ_DATA_BUFFER_SIZE_MIN;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_DATA_SIZE_ZERO, msg);
        }
        if (readDataBufferSize > MAX_READ_BUFFER_SIZE) {
            Logging.w(TAG, clientAddress, "bufferSize is over max size. Set it to " + MAX_READ_BUFFER_SIZE);
            readDataBufferSize = MAX_READ_BUFFER_SIZE;
        }

        int writePointer = transporter.getWritePointerLocation();
        write(binary, 0, mWriteTimeout, true, true);

        byte[] readData = new byte[readDataBufferSize];

        boolean receivedAllResponse = false;
        int readLength = 0;
        int copiedLength = 0;

        long startTime = System.currentTimeMillis();
        try {
            while (!receivedAllResponse) {
                if(transporter != null && transporter.getResetFlag()){
                    String msg = "Function is canceled." + "(while waiting response)";
                    Logging.w(TAG, clientAddress, msg);
                    throw new PrinterException(ErrorCode.ERR_CANCELED, "Function is canceled.");
                }
                assertConnection(0);
                if(!transporter.isMonitoring()){
                    Logging.e(TAG, clientAddress, "Data monitoring is not running!");
                    throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
                }

                int writePointAfterWrite = transporter.getWritePointerLocation();

                byte[] data = null;
                if(writePointAfterWrite == writePointer){
                    data = new byte[]{};

                    if (copiedLength > READ_DATA_BUFFER_SIZE_MIN && isContinue) {
                        receivedAllResponse = true;
                    }
                }else{
                    if (writePointAfterWrite > writePointer) {
                        readLength = writePointAfterWrite - writePointer;
                        data = transporter.copyFromRing(writePointer, readLength);
                    }else {
                        // The response ring buffer holds 4096 bytes.
                        int readSize = 4096 - writePointer;
                        readLength = readSize + writePointAfterWrite;
                        data = transporter.copyFromRing(writePointer, readLength);
                    }
                }

                writePointer = writePointAfterWrite;

                for (int i = 0; i < data.length && copiedLength < readDataBufferSize; i++) {
                    // An 8 byte printer status block may be mixed into the response.
                    if (i + PrinterStatus.ASBINFO_SIZE <= data.length &&
                            PrinterStatus.parsePrinterStatus(transporter.getClientAddress(),
                                    data, i, PrinterStatus.ASBINFO_SIZE) != null) {
                        Logging.i(TAG, clientAddress, "Find asbinfo at " + i);
                        if (isCopy) {
                            int n = 0;
                            while (n < PrinterStatus.ASBINFO_SIZE && copiedLength < readDataBufferSize) {
                                readData[copiedLength] = data[i + n];
                                copiedLength++;
                                n++;
                            }
                        }
                        i += (PrinterStatus.ASBINFO_SIZE - 1);// Loop comes with i++
                    }else {
                        readData[copiedLength] = data[i];
                        copiedLength++;
                    }
                    if (copiedLength == readDataBufferSize) {
                        receivedAllResponse = true;
                    }
                }

                if (!receivedAllResponse && System.currentTimeMillis() - startTime > mResponseTimeout) {
                    if (!isContinue || copiedLength <= READ_DATA_BUFFER_SIZE_MIN) {
                        String msg = "Response timeout!";
                        Logging.e(TAG, clientAddress, msg);
                        throw new PrinterException(ErrorCode.ERR_TIMEOUT, msg);
                    } else {
                        Logging.i(TAG, clientAddress, "received data size is: " + copiedLength);
                        receivedAllResponse = true;
                    }
                }
            }
        }finally {
            Logging.i(TAG, clientAddress, "-------------------- writeAndWaitResponse() finished.");
        }
        return Arrays.copyOfRange(readData, 0, copiedLength);
    }

    /**
     * Get printer information.
     *
     * @param printerInformation Printer information type.
     * @return the byte array
     * @throws PrinterException If printerInformation is null, error code is ERR_PARAM.
     */
    public byte[] getPrinterInformation(PrinterInformation printerInformation) throws PrinterException {
        Logging.i(TAG, clientAddress, "getPrinterInformation() start --------------------");
        Logging.i(TAG, clientAddress, "prnInfo = " + printerInformation);
        assertConnection(1);

        if(printerInformation == null){
            Logging.e(TAG, clientAddress, "PrinterInformation is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "PrinterInformation is empty!");
        }
        if (!transporter.isMonitoring()){
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }

        byte[] byteData =
                PrinterInformation.handleHexCodeResponse(handlePrinterInformationSending(printerInformation));
        if(byteData == null) {
            Logging.i(TAG, clientAddress, "Got byte array response: null");
        } else {
            Logging.i(TAG, clientAddress, "Got byte array response: " +
                    Logging.getByteArrayString(byteData, byteData.length));
        }
        Logging.i(TAG, clientAddress, "-------------------- getPrinterInformation() finished.");
        return byteData;
    }

    /**
     * Get printer information.
     *
     * @param printerInformation Printer information type.
     * @return printer information
     * @throws PrinterException If printerInformation is null, error code is ERR_PARAM.
     * If printerInformation structure has no number information, error code is ERR_PARAM.
     */
    public int getPrinterInformationNumber(PrinterInformation printerInformation) throws PrinterException {
        Logging.i(TAG, clientAddress, "getPrinterInformationNumber() start --------------------");
        assertConnection(1);

        if(printerInformation == null){
            Logging.e(TAG, clientAddress, "PrinterInformation is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "PrinterInformation is empty!");
        }
        if (!transporter.isMonitoring()){
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }
        if (!printerInformation.hasNumber()){
            Logging.e(TAG, clientAddress, "PrinterInformation is invalid!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "PrinterInformation is invalid!");
        }
        int intData =
                PrinterInformation.handleNumberResponse(handlePrinterInformationSending(printerInformation));
        Logging.i(TAG, clientAddress, "Got number response: " + intData);
        Logging.i(TAG, clientAddress, "-------------------- getPrinterInformationNumber() finished.");
        return intData;
    }

    /**
     * Get printer information.
     *
     * @param printerInformation Printer information type.
     * @return printer information
     * @throws PrinterException If printerInformation is null, error code is ERR_PARAM.
     * If printerInformation structure has no string information, error code is ERR_PARAM.
     */
    public String getPrinterInformationString(PrinterInformation printerInformation) throws PrinterException {
        Logging.i(TAG, clientAddress, "getPrinterInformationString() start --------------------");
        assertConnection(1);
        
        if(printerInformation == null){
            Logging.e(TAG, clientAddress, "PrinterInformation is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "PrinterInformation is empty!");
        }
        if (!transporter.isMonitoring()){
            Logging.e(TAG, clientAddress, "Data monitoring is not running!");
            throw new PrinterException(ErrorCode.ERR_NOT_MONITORING, "Data monitoring is not running!");
        }
        if (!printerInformation.hasString()){
            Logging.e(TAG, clientAddress, "PrinterInformation is invalid!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "PrinterInformation is invalid!");
        }
        
        String stringData =
                PrinterInformation.handleStringResponse(handlePrinterInformationSending(printerInformation));
        Logging.i(TAG, clientAddress, "Got string response: " + stringData);
        Logging.i(TAG, clientAddress, "-------------------- getPrinterInformationString() finished.");
        return stringData;
    }

    private byte[] handlePrinterInformationSending(final PrinterInformation printerInformation)
            throws PrinterException {

        return _handlePrinterInformationSending(printerInformation);
    }

    private byte[] _handlePrinterInformationSending(final PrinterInformation printerInformation) throws PrinterException {

        byte[] respByte =
                writeAndWaitResponse(printerInformation.getCommand(),
                        1024, true, false);

        if (printerInformation == PrinterInformation.GET_NV_MEM_KEYCODE_LIST) {
            if (respByte.length < 3) {
                Logging.e(TAG, clientAddress, "Can not get PrinterInformation!");
                throw new PrinterException(ErrorCode.ERR_ACCESS, "Can not get PrinterInformation!");
            }


            byte respContCode = respByte[0x01];
            byte[] list = removeRespContinue(respByte);

            boolean readAllList = true;
            // 0x41 in the second byte means more list data follows.
            while (respContCode == 0x41) {
                byte[] keyListPart = new byte[list.length];
                System.arraycopy(list, 0, keyListPart, 0, list.length);
                try {
                    byte[] nextResp = writeAndWaitResponse(new byte[]{0x6}, 128, true, false);
                    if (nextResp.length >= 3) {
                        respContCode = nextResp[0x01];
                        byte[] listPart = removeRespContinue(nextResp);
                        list = new byte[keyListPart.length + listPart.length - 2];
                        System.arraycopy(keyListPart, 0, list, 0, keyListPart.length - 1);
                        System.arraycopy(listPart, 1, list, keyListPart.length - 1, listPart.length - 2);
                    } else {
                        readAllList = false;
                        break;
                    }
                } catch (Exception e) {
                    readAllList = false;
                    break;
                }
            }

            if (readAllList) {
                byte[] ack = new byte[1];
                ack[0] = 0x6;
                write(ack, 0, mWriteTimeout, true);
            } else {
                Logging.e(TAG, clientAddress, "Fail to get PrinterInformation and Cancelled!");
                byte[] cancel = new byte[1];
                cancel[0] = PrinterInformation.CMD_BYTE.CAN.getByte();
                write(cancel, 0, mWriteTimeout, true);
                throw new PrinterException(ErrorCode.ERR_ACCESS, "Fail to get PrinterInformation and Cancelled!");
            }

            return list;
        }

        return respByte;
    }

    private byte[] removeRespContinue(byte[] response) {
        if (response.length < 3) return response;
        byte[] buf = new byte[response.length - 1];
        buf[0] = response[0];
        System.arraycopy(response, 2, buf, 1, response.length - 2);
        return buf;
    }

    /**
     * Feed specified lines.
     *
     * @param lines the lines
     * @throws PrinterException If lines is smaller than 0 or larger than 0xff, error code is ERR_PARAM
     */
    public void feedLine(int lines) throws PrinterException {
        Logging.i(TAG, clientAddress, "feedLine() start --------------------");
        assertConnection(2);

        if(lines < FEED_LINE_MIN || lines > FEED_LINE_MAX){
            String msg = "lines is invalid! lines = " + lines;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        Logging.i(TAG, clientAddress, "lines = " + lines);

        byte[] inByte = new byte[3];
        inByte[0] = PrinterInformation.CMD_BYTE.ESC.getByte();
        inByte[1] = 'd';
        inByte[2] = (byte) lines;
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- feedLine() finished.");
    }

    /**
     * Feed any length.
     *
     * @param dotLines the dot lines
     * @throws PrinterException If dotLines is smaller than -48 or larger than 8192, error code is ERR_PARAM
     */
    public void feedDotLine(int dotLines) throws PrinterException {
        Logging.i(TAG, clientAddress, "feedDotLine() start --------------------");
        assertConnection(2);
        if(dotLines < FEED_LINE_DOT_MIN || dotLines > FEED_LINE_DOT_MAX){
            String msg = "dotlines is invalid! dotlines = " + dotLines;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        Logging.i(TAG, clientAddress, "dotlines = " + dotLines);

        byte[] inByte = null;

        if (dotLines > 0) {
            int remainder = dotLines % 255;
            int quotient = dotLines / 255;

            inByte = new byte[(quotient + (remainder == 0 ? 0 : 1)) * 3];
            for (int l = 0; l < quotient + (remainder == 0 ? 0 : 1); l++) {
                inByte[l * 3] = PrinterInformation.CMD_BYTE.ESC.getByte();
                inByte[l * 3 + 1] = 'J';
                if (l >= quotient && remainder != 0) {
                    inByte[l * 3 + 2] = (byte) remainder;
                }else {
                    inByte[l * 3 + 2] = (byte) 255;
                }
            }
            write(inByte, 0, configWriteTimeout, false);
        } else {
            inByte = new byte[3];
            inByte[0] = PrinterInformation.CMD_BYTE.ESC.getByte();
            inByte[1] = 'j';
            inByte[2] = (byte) Math.abs(dotLines);
            write(inByte, 0, configWriteTimeout, false);
        }
        Logging.i(TAG, clientAddress, "-------------------- feedDotLine() finished.");
    }

    /**
     * Feed to cut position.
     *
     * @throws PrinterException If write failed, error code is ERR_WRITE_FAULT
     */
    public void feedCutPosition() throws PrinterException {
        Logging.i(TAG, clientAddress, "feedCutPosition() start --------------------");
        assertConnection(2);

        byte[] inByte = new byte[4];
        inByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
        inByte[1] = 'V';
        inByte[2] = 'A';
        inByte[3] = 0;
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- feedCutPosition() finished.");
    }

    /**
     * Feed a mark position.
     *
     * @param dotLines the dot lines
     * @throws PrinterException If dotLines is smaller than -48 or larger than 255, error code is ERR_PARAM
     */
    public void feedMarkPosition(int dotLines) throws PrinterException {
        Logging.i(TAG, clientAddress, "feedMarkPosition() start --------------------");
        assertConnection(2);
        if(dotLines < MARK_POSITION_FEED_MIN || dotLines > MARK_POSITION_FEED_MAX){
            String msg = "dotLines is invalid: " + dotLines;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        byte upDown;
        if (dotLines < 0) {
            upDown = 1;
        }else {
            upDown = 0;
        }

        write(new byte[] {PrinterInformation.CMD_BYTE.GS.getByte(), PrinterInformation.CMD_BYTE.FF.getByte(),
                PrinterInformation.CMD_BYTE.GS.getByte(), 'A', upDown, (byte) Math.abs(dotLines)},
                0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- feedMarkPosition() finished.");
    }

    /**
     * Print the logo image already registered.
     *
     * @param regNum Logo image number.
     * @throws PrinterException If regNum is smaller than 0x00 or larger than 99, error code is ERR_PARAM
     */
    public void printLogo(int regNum) throws PrinterException {
        Logging.i(TAG, clientAddress, "printLogo() start --------------------");
        assertConnection(2);

        if(regNum < LOGO_IMAGE_REGNUM_MIN || regNum > LOGO_IMAGE_REGNUM_MAX){
            String msg = "regNum is invalid: " + regNum;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        int tensDigit = regNum / 10 + '0';
        int onesDigit = regNum % 10 + '0';
        write(new byte[] {PrinterInformation.CMD_BYTE.GS.getByte(), '(',
                'L', 0x06, 0x00, 0x30, 0x45, (byte) tensDigit, (byte) onesDigit, 0x01, 0x01}, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- printLogo() finished.");
    }

    /**
     * Print the barcode (string data).
     *
     * @param type Barcode format type.
     * @param text String data.
     * @param moduleWidth Module width.
     * @param moduleHeight Module height.
     * @param hri HRI position type.
     * @param nwRatio N:W ratio.
     * @throws PrinterException If data size out of range, error code is ERR_PARAM
     * If data size incorrect, error code is ERR_INVALID_DATA
     */
    public void printBarcode(TypeBarcode type, String text, ModuleWidthBarcode moduleWidth,
            int moduleHeight, HriPositionBarcode hri, NwRatioBarcode nwRatio) throws PrinterException {
        Logging.i(TAG, clientAddress, "printBarcode()(text) start --------------------");
        assertConnection(2);

        byte[] data = text.getBytes();
        printBarcode(type, data, moduleWidth, moduleHeight, hri, nwRatio);

        Logging.i(TAG, clientAddress, "-------------------- printBarcode()(text) finished.");
    }

    /**
     * Print the barcode (binary data).
     *
     * @param type Barcode format type.
     * @param binary Binary data.
     * @param moduleWidth Module width.
     * @param moduleHeight Module height.
     * @param hri HRI position type.
     * @param nwRatio N:W ratio.
     * @throws PrinterException If data size out of range, error code is ERR_PARAM
     * If data size incorrect, error code is ERR_INVALID_DATA
     */
    public void printBarcode(TypeBarcode type, byte[] binary, ModuleWidthBarcode moduleWidth,
            int moduleHeight, HriPositionBarcode hri, NwRatioBarcode nwRatio) throws PrinterException {
        Logging.i(TAG, clientAddress, "printBarcode() start --------------------");
        assertConnection(2);

        try {
            if (type == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "type is empty!");
            }
            if (binary == null || binary.length == 0) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "binary is empty!");
            }
            if (moduleWidth == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "moduleWidth is empty!");
            }
            if (hri == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "hri is empty!");
            }
            if (nwRatio == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "nwRatio is empty!");
            }
            if (moduleHeight == 0) {
                moduleHeight = BARCODE_MODULE_HEIGHT_DEFAULT;
                Logging.i(TAG, clientAddress, "Set moduleHeight to init value : "
                        + BARCODE_MODULE_HEIGHT_DEFAULT);
            }else{
                switch (type) {
                case TYPE_BARCODE_GS1_OMNI_DIRECTIONAL:
                    type.setModuleHeightMin(moduleWidth.getValue() * 33);
                    break;
                case TYPE_BARCODE_GS1_TRUNCATED:
                    type.setModuleHeightMin(moduleWidth.getValue() * 13);
                    break;
                case TYPE_BARCODE_GS1_LIMITED:
                    type.setModuleHeightMin(moduleWidth.getValue() * 10);
                    break;
                case TYPE_BARCODE_GS1_EXPANDED:
                    type.setModuleHeightMin(moduleWidth.getValue() * 34);
                    break;
                default:
                    break;
                }
                if (moduleHeight < type.getModuleHeightMin()
                        || moduleHeight > type.getModuleHeightMax()) {
                    throw new PrinterException(ErrorCode.ERR_PARAM,
                            "moduleHeight is invalid: " + moduleHeight);
                }
            }

            if(!type.isDataValid(binary)){
                StringBuilder msg = new StringBuilder();
                msg.append("binary is invalid: ");
                for (byte b : binary) {
                    msg.append(String.format("%02X ", b));
                }
                throw new PrinterException(ErrorCode.ERR_INVALID_DATA, msg.toString());
            } else if(!type.isSizeValid(binary)){
                throw new PrinterException(ErrorCode.ERR_INVALID_DATA, "binary size is invalid: " + binary.length);
            }
        } catch (PrinterException e) {
            Logging.e(TAG, clientAddress, e.getMessage() + getClassLine(e));
            throw e;
        }

        StringBuilder hexStr = new StringBuilder();

        for (byte b : binary) {
            hexStr.append(String.format("%02x ", b));
        }
        Logging.i(TAG, clientAddress, String.format(
                "Parameter: TypeBarcode = %s, ModuleWidthBarcode = %s, moduleHeight = %s, HriPositionBarcode = %s, NwRatioBarcode = %s, binary = %s",
                type, moduleWidth, moduleHeight, hri, nwRatio, hexStr.toString()));

        byte[] inputByte = null;
        byte[] codeByte = binary;

        if (type == TypeBarcode.TYPE_BARCODE_JAN13_ADDON2 || type == TypeBarcode.TYPE_BARCODE_JAN13_ADDON5) {
            inputByte = new byte[19 + binary.length + 1];
        } else {
            if (type == TypeBarcode.TYPE_BARCODE_CODE128) {
                try {
                    codeByte = Code128Table.getEncodedCmd(binary);
                    inputByte = new byte[19 + codeByte.length];
                } catch (IllegalArgumentException e) {
                    String error = "Data is invalid: " + e;
                    Logging.e(TAG, clientAddress, error);
                    throw new PrinterException(ErrorCode.ERR_INVALID_DATA, e.getMessage());
                }
            } else  if (type == TypeBarcode.TYPE_BARCODE_CODE93) {
                try {
                    codeByte = Code93Table.getEncodedCmd(binary);
                    inputByte = new byte[19 + codeByte.length];
                } catch (IllegalArgumentException e) {
                    String error = "Data is invalid: " + e;
                    Logging.e(TAG, clientAddress, error);
                    throw new PrinterException(ErrorCode.ERR_INVALID_DATA, e.getMessage());
                }
            } else {
                inputByte = new byte[19 + binary.length];
            }
        }

        inputByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
        inputByte[1] = 'H';
        inputByte[2] = (byte) hri.getPosition();
        inputByte[3] = PrinterInformation.CMD_BYTE.GS.getByte();
        inputByte[4] = 'f';
        inputByte[5] = (byte) hri.getSize();
        inputByte[6] = PrinterInformation.CMD_BYTE.GS.getByte();
        inputByte[7] = 'h';
        inputByte[8] = (byte) moduleHeight;
        inputByte[9] = PrinterInformation.CMD_BYTE.GS.getByte();
        inputByte[10] = 'w';
        inputByte[11] = (byte) moduleWidth.getValue();
        inputByte[12] = PrinterInformation.CMD_BYTE.DC2.getByte();
        inputByte[13] = ':';
        inputByte[14] = (byte) nwRatio.getValue();
        inputByte[15] = PrinterInformation.CMD_BYTE.GS.getByte();
        inputByte[16] = 'k';
        inputByte[17] = (byte) type.getmValue();

        int num;
        if (type == TypeBarcode.TYPE_BARCODE_JAN13_ADDON2) {

            // Main digits, then the add-on length, then the add-on digits.
            inputByte[18] = (byte) (codeByte.length - 2);
            for (num = 0; num < codeByte.length - 2; num++) {
                inputByte[19 + num] = codeByte[num];
            }
            inputByte[19 + num] = '\u0002';
            for (; num < codeByte.length; num++) {
                inputByte[20 + num] = codeByte[num];
            }

        } else if (type == TypeBarcode.TYPE_BARCODE_JAN13_ADDON5) {

            inputByte[18] = (byte) (codeByte.length - 5);
            for (num = 0; num < codeByte.length - 5; num++) {
                inputByte[19 + num] = codeByte[num];
            }
            inputByte[19 + num] = '\u0005';
            for (; num < codeByte.length; num++) {
                inputByte[20 + num] = codeByte[num];
            }

        } else {
            inputByte[18] = (byte) codeByte.length;
            for (num = 0; num < codeByte.length; num++) {
                inputByte[19 + num] = codeByte[num];
            }
        }

        write(inputByte, 0, mWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- printBarcode() finished.");
    }

    /**
     * Print 2D code (string data).
     *
     * @param type 2D code type.
     * @param text 2D code data.
     * @param mode Mode.
     * @param moduleSize Module size.
     * @param moduleHeight the module height.
     * @param column Column size (PDF417)
     * @param row Row size (PDF417)
     * @param errCorrect Error correction level.
     * @throws PrinterException If data size out of range, error code is ERR_PARAM
     * If data size incorrect, error code is ERR_INVALID_DATA
     */
    public void print2DCode(Type2DCode type, String text, Mode2Dcode mode, ModuleSize2Dcode moduleSize,
            int moduleHeight, int column, int row, ErrorCorrect2Dcode errCorrect) throws PrinterException {
        Logging.i(TAG, clientAddress, "print2Dcode()(text) start --------------------");
        assertConnection(2);

        if (text == null) {
            String error = "text is empty!";
            Logging.e(TAG, clientAddress, error);
            throw new PrinterException(ErrorCode.ERR_PARAM, error);
        }
        byte[] data = null;
        try {
            data = text.getBytes("SHIFT-JIS");
            if (type != Type2DCode.TYPE_2DCODE_QR_CODE) {
                for (byte b : data) {
                    if (b < 0x20 ||  0x7e < b) {
                        throw new PrinterException(ErrorCode.ERR_INVALID_DATA, "include invalid character");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new PrinterException(ErrorCode.ERR_INVALID_DATA, e.getMessage() + getClassLine(e));
        }
        print2DCode(type, data, mode, moduleSize, moduleHeight, column, row, errCorrect);

        Logging.i(TAG, clientAddress, "-------------------- print2Dcode()(text) finished.");
    }

    /**
     * Print 2D code (binary data).
     *
     * @param type 2D code type.
     * @param binary Binary data.
     * @param mode 2D code mode. It can also be used to designate the cell size of the GS1 DataBar Stacked barcode, and the total number of barcodes you want to draw.
     * @param moduleSize Minor module size.
     * @param moduleHeight the module height.
     * @param column Column size (PDF417)
     * @param row Row size (PDF417)
     * @param errCorrect Error correction level.
     * @throws PrinterException If data size out of range, error code is ERR_PARAM
     * If data size incorrect, error code is ERR_INVALID_DATA
     */
    public void print2DCode(Type2DCode type, byte[] binary, Mode2Dcode mode, ModuleSize2Dcode moduleSize,
            int moduleHeight, int column, int row, ErrorCorrect2Dcode errCorrect) throws PrinterException {

        byte[] inByte = null;

        Logging.i(TAG, clientAddress, "print2Dcode() start --------------------");
        assertConnection(2);
        try {
            if (type == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "type is empty!");
            }
            if (binary == null || binary.length == 0) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "binary is empty!");
            }
            if (mode == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "mode is empty!");
            }
            if (moduleSize == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "moduleSize is empty!");
            }
            if (errCorrect == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "errCorrect is empty!");
            }
        } catch (PrinterException e) {
            Logging.e(TAG, clientAddress, e.getMessage() + getClassLine(e));
            throw e;
        }

        StringBuilder hexStr = new StringBuilder();

        for (byte b : binary) {
            hexStr.append(String.format("%02x ", b));
        }
        Logging.i(
                TAG,
                clientAddress,
                String.format(
                        "Parameter: Type2Dcod = %s, Mode2Dcode = %s, ModuleSize2Dcode = %s, moduleHeight = %s, column = %s, row = %s, ErroCorrect2Dcode = %s, binary = %s",
                        type, mode, moduleSize, moduleHeight, column, row, errCorrect, hexStr.toString()));

        switch (type) {
        case TYPE_2DCODE_QR_CODE:
        case TYPE_2DCODE_DATA_MATRIX:
        case TYPE_2DCODE_MAXI_CODE:
        case TYPE_2DCODE_PDF417:
            if (!mode.isSizeValid(binary.length)) {
                String error = "data size is invalid: " + binary.length;
                Logging.e(TAG, clientAddress, error);
                throw new PrinterException(ErrorCode.ERR_INVALID_DATA, error);
            }
            break;
        case TYPE_2DCODE_GS1_STACKED:
        case TYPE_2DCODE_GS1_OMNI_DIRECTIONAL:
        case TYPE_2DCODE_GS1_EXPANDED_STACKED:
            if(!type.isSizeValid(binary.length)){
                String error = "data size is invalid: " + binary.length;
                Logging.e(TAG, clientAddress, error);
                throw new PrinterException(ErrorCode.ERR_INVALID_DATA, error);
            }
            break;
        default:
            throw new PrinterException(ErrorCode.ERR_PARAM, "type is invalid!");
        }

        try {
            inByte = type.generateCmd(binary, mode, moduleSize, moduleHeight, column, row, errCorrect);
            write(inByte, 0, mWriteTimeout, false);
        } catch (IllegalStateException e) {
            throw new PrinterException(ErrorCode.ERR_INVALID_DATA, e.getMessage() + getClassLine(e));
        }
        Logging.i(TAG, clientAddress, "-------------------- print2Dcode() finished.");
    }

    /**
     * When standard mode is set, this method determine the output direction of barcode.
     *
     * @param rotate Rotation.
     * @throws PrinterException If rotate is empty, error code is ERR_PARAM
     */
    public void setStandardModeBarcodeDirection(Rotate rotate) throws PrinterException {
        Logging.i(TAG, clientAddress, "setStandardModeBarcodeDirection() start --------------------");
        assertConnection(2);
        if(rotate == null){
            throw new PrinterException(ErrorCode.ERR_PARAM, "rotate is empty!");
        }
        if(rotate == Rotate.ROTATE_CURRENT){
            Logging.w(TAG, clientAddress, "Rotate is set to current. Do not send command.");
        }else{
            byte[] inByte = new byte[3];
            inByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
            inByte[1] = 'j';
            inByte[2] = (byte)rotate.getIntValue();
            write(inByte, 0, configWriteTimeout, false);
        }
        Logging.i(TAG, clientAddress, "-------------------- setStandardModeBarcodeDirection() finished.");
    }

    /**
     * Print rectangle.
     *
     * @param x Top-left x coordinate.
     * @param y Top-left y coordinate.
     * @param width Rectangle width.
     * @param height Rectangle height.
     * @param lineThickness Line thickness.
     * @throws PrinterException If data out of range, error code is ERR_PARAM
     */
    public void printPageModeRectangle(int x, int y, int width, int height,int lineThickness)
            throws PrinterException {

        Logging.i(TAG, clientAddress, "printPageModeRectangle() start --------------------");
        assertConnection(2);

        if (x < RECTANGLE_START_X_MIN || x > RECTANGLE_START_X_MAX) {
            String msg = "startX is invalid: " + x;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (y < RECTANGLE_START_Y_MIN || y > RECTANGLE_START_Y_MAX) {
            String msg = "startY is invalid: " + y;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (width < RECTANGLE_WIDTH_MIN || width > RECTANGLE_WIDTH_MAX) {
            String msg = "width is invalid: " + width;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (height < RECTANGLE_HEIGHT_MIN || height > RECTANGLE_HEIGHT_MAX) {
            String msg = "height is invalid: " + height;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (lineThickness < RECTANGLE_THICKNESS_MIN || lineThickness > RECTANGLE_THICKNESS_MAX) {
            String msg = "thickness is invalid: " + lineThickness;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (width < (lineThickness * 2)) {
            String msg = "width or thickness is invalid: " + width + ", " + lineThickness;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (height < (lineThickness * 2)) {
            String msg = "height or thickness is invalid: " + height + ", " + lineThickness;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (x + width > RECTANGLE_DOT_MAX) {
            String msg = "startX or width is invalid: " + x + ", " + width;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (y + height > RECTANGLE_DOT_MAX) {
            String msg = "startY or height is invalid: " + y + ", " + height;
            Logging.w(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        Logging.i(TAG, clientAddress, String.format(
                "Print rectangle: startX = %d, startY = %d, width = %d, height = %d, thicknes = %d",
                x, y, width, height, lineThickness));

        byte[] inByte = new byte[41];
        inByte[0] = PrinterInformation.CMD_BYTE.LF.getByte();
        inByte[1] = PrinterInformation.CMD_BYTE.GS.getByte();
        inByte[2] = '$';
        inByte[3] = (byte) (y % 256);
        inByte[4] = (byte) (y / 256);
        inByte[5] = PrinterInformation.CMD_BYTE.DC3.getByte();
        inByte[6] = '(';
        inByte[7] = (byte) 0x2B;
        inByte[8] = (byte) 65;
        inByte[9] = (byte) 67;
        inByte[10] = (byte) 76;
        inByte[11] = (byte) (x % 256); //xl
        inByte[12] = (byte) (x / 256); //xh
        inByte[13] = (byte) ((x + width - 1) % 256); //xl
        inByte[14] = (byte) ((x + width - 1) / 256); //xh
        inByte[15] = (byte) 112;
        inByte[16] = (byte) (lineThickness % 256);
        inByte[17] = (byte) (lineThickness / 256);
        inByte[18] = (byte) 66;
        inByte[19] = (byte) 0x43;
        inByte[20] = (byte) 0x4C;
        inByte[21] = inByte[11]; //xl
        inByte[22] = inByte[12]; //xh
        inByte[23] = (byte) ((x + lineThickness - 1) % 256); //xl
        inByte[24] = (byte) ((x + lineThickness - 1) / 256); //xh
        inByte[25] = (byte) 0x4C;
        inByte[26] = (byte) ((x + width - lineThickness) % 256); //xl
        inByte[27] = (byte) ((x + width - lineThickness) / 256); //xh
        inByte[28] = inByte[13]; //xl
        inByte[29] = inByte[14]; //xh
        inByte[30] = 0x70;
        inByte[31] = (byte) ((height - 2 * lineThickness) % 256);
        inByte[32] = (byte) ((height - 2 * lineThickness) / 256);
        inByte[33] = 0x43;
        inByte[34] = 0x41;
        inByte[35] = (byte) 0x70;
        inByte[36] = inByte[16];
        inByte[37] = inByte[17];
        inByte[38] = 0x43;
        inByte[39] = 0x2D;
        inByte[40] = 0x29;

        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- printPageModeRectangle() finished.");
    }

    /**
     * Set the print format of the following text character data.
     *
     * @param type Font type.
     * @param verticalScale Vertical character scaling.
     * @param horizontalScale Horizontal character scaling.
     * @param underline Underline settings.
     * @param bold Emphasized settings.
     * @param reverse Reverse printing settings.
     * @param rotate Rotation settings.
     * @throws PrinterException If any parameter is empty, error code is ERR_PARAM
     */
    public void setCharacterFormatting(CharacterType type, CharacterScale verticalScale,
                                       CharacterScale horizontalScale, Underline underline, Bold bold, Reverse reverse, Rotate rotate) throws PrinterException {
        Logging.i(TAG, clientAddress, "setCharacterFormatting() start --------------------");
        assertConnection(2);
        try {
            if (type == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "type is empty!");
            }
            if (verticalScale == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "verticalScale is empty!");
            }
            if (horizontalScale == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "horizontalScale is empty!");
            }
            if (underline == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "underline is empty!");
            }
            if (bold == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "bold is empty!");
            }
            if (reverse == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "reverse is empty!");
            }
            if (rotate == null) {
                throw new PrinterException(ErrorCode.ERR_PARAM, "rotate is empty!");
            }
        } catch (PrinterException e) {
            Logging.e(TAG, clientAddress, e.getMessage());
            throw e;
        }

        List<Byte> buffer = new ArrayList<>();

        if (type != CharacterType.CHAR_TYPE_FONT_CURRENT) {
            buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
            buffer.add((byte)'M');
            buffer.add((byte) type.getValue());
            buffer.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            buffer.add((byte)'.');
            buffer.add((byte) type.getValue());
        }

        byte scale = textScale;
        if (verticalScale != CharacterScale.CHAR_SCALE_CURRENT) {
            scale &= (byte) 0xF0;
            scale |= (verticalScale.getValue() - 1);
        }

        if (horizontalScale != CharacterScale.CHAR_SCALE_CURRENT) {
            scale &= (byte) 0x0F;
            scale |= ((horizontalScale.getValue() - 1) << 4);
        }

        textScale = scale;
        if (verticalScale != CharacterScale.CHAR_SCALE_CURRENT
                || horizontalScale != CharacterScale.CHAR_SCALE_CURRENT ) {
            buffer.add(PrinterInformation.CMD_BYTE.GS.getByte());
            buffer.add((byte)'!');
            buffer.add(scale);
        }


        if (underline != Underline.CHAR_UNDERLINE_CURRENT) {
            buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
            buffer.add((byte)'-');
            buffer.add((byte) underline.getValue());
            buffer.add(PrinterInformation.CMD_BYTE.FS.getByte());
            buffer.add((byte)'-');
            buffer.add((byte) underline.getValue());
        }

        if (bold != Bold.CHAR_BOLD_CURRENT) {
            buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
            buffer.add((byte)'E');
            switch(bold){
                case CHAR_BOLD_ON:
                    buffer.add((byte)0x01);
                    break;
                case CHAR_BOLD_OFF:
                    buffer.add((byte)0x00);
                    break;
                default:
                    break;
            }
        }

        if (rotate != Rotate.ROTATE_CURRENT) {
            buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
            switch(rotate){
                case ROTATE_NONE:
                    buffer.add((byte)'V');
                    buffer.add((byte)0x00);
                    buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
                    buffer.add((byte)'{');
                    buffer.add((byte)0x00);
                    break;
                case ROTATE_90_TO_RIGHT:
                    buffer.add((byte)'V');
                    buffer.add((byte)0x01);
                    buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
                    buffer.add((byte)'{');
                    buffer.add((byte)0x00);
                    break;
                case ROTATE_180:
                    buffer.add((byte)'V');
                    buffer.add((byte)0x00);
                    buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
                    buffer.add((byte)'{');
                    buffer.add((byte)0x01);
                    break;
                case ROTATE_90_TO_LEFT:
                    buffer.add((byte)'V');
                    buffer.add((byte)0x01);
                    buffer.add(PrinterInformation.CMD_BYTE.ESC.getByte());
                    buffer.add((byte)'{');
                    buffer.add((byte)0x01);
                    break;
                default:
                    break;
            }
        }

        if (reverse != Reverse.CHAR_REVERSE_CURRENT) {
            buffer.add(PrinterInformation.CMD_BYTE.GS.getByte());
            buffer.add((byte)'B');
            switch(reverse){
                case CHAR_REVERSE_ON:
                    buffer.add((byte)0x01);
                    break;
                case CHAR_REVERSE_OFF:
                    buffer.add((byte)0x00);
                    break;
                default:
                    break;
            }
        }

        byte[] inByte = new byte[buffer.size()];

        for (int i = 0; i < buffer.size(); i++) {
            inByte[i] = buffer.get(i);
        }

        if(inByte.length > 0) {
            write(inByte, 0, configWriteTimeout, false);
        }
        Logging.i(TAG, clientAddress, "-------------------- setCharacterFormatting() finished.");
    }

    /**
     * Set standard mode area.
     *
     * @param leftMargin Left margin, standard mode left X coordinate offset.
     * @param printAreaWidth Print area width, standard mode printing area width.
     * @throws PrinterException If data out of range, error code is ERR_PARAM
     */
    public void setStandardModeArea(int leftMargin, int printAreaWidth) throws PrinterException {
        Logging.i(TAG, clientAddress, "setStandardModeArea() start --------------------");
        assertConnection(2);
        if(leftMargin < STANDARD_MODE_AREA_LEFT_MARGIN_MIN || leftMargin > STANDARD_MODE_AREA_LEFT_MARGIN_MAX){
            String msg =  "leftMargin is invalid: " + leftMargin;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if(printAreaWidth < STANDARD_MODE_AREA_WIDTH_MIN || printAreaWidth > STANDARD_MODE_AREA_WIDTH_MAX){
            String msg = "printAreaWidth is invalid: " + printAreaWidth;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        byte[] inByte = new byte[8];
        inByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
        inByte[1] = 'L';
        inByte[2] = (byte)(leftMargin % 256);
        inByte[3] = (byte)(leftMargin / 256);
        inByte[4] = PrinterInformation.CMD_BYTE.GS.getByte();
        inByte[5] = 'W';
        inByte[6] = (byte)(printAreaWidth % 256);
        inByte[7] = (byte)(printAreaWidth / 256);
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setStandardModeArea() finished.");
    }

    /**
     * Set the alignment for the following text characters.
     *
     * @param align the align
     * @throws PrinterException If align is empty, error code is ERR_PARAM
     * If align is invalid, error code is ERR_PARAM
     */
    public void setStandardModeAlignment(Alignment align) throws PrinterException {
        Logging.i(TAG, clientAddress, "setStandardModeAlignment() start --------------------");
        assertConnection(2);
        byte[] inByte;
        if (align == null) {
            throw new PrinterException(ErrorCode.ERR_PARAM, "align is empty!");
        }

        switch (align) {
        case ALIGN_LEFT:
            inByte = new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), 'a', 0x00};
            break;
            
        case ALIGN_CENTER:
            inByte = new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), 'a', 0x01};
            break;
            
        case ALIGN_RIGHT:
            inByte = new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), 'a', 0x02};
            break;
            
        default:
            throw new PrinterException(ErrorCode.ERR_PARAM, "Alignment is invalid!");
        }
        
        Logging.i(TAG, clientAddress, "Set alignment " + align);

        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setStandardModeAlignment() finished.");
    }

    /**
     * Set the character right space.
     *
     * @param space the space
     * @throws PrinterException If space is smaller than 0 or larger than 255, error code is ERR_PARAM
     */
    public void setCharacterRightSpace(int space) throws PrinterException {
        Logging.i(TAG, clientAddress, "setCharacterRightSpace() start --------------------");
        assertConnection(2);
        if (space < RIGHT_SPACE_MIN || space > RIGHT_SPACE_MAX) {
            String msg = "Space is invalid: " + space;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        byte[] inByte = new byte[7];
        inByte[0] = PrinterInformation.CMD_BYTE.ESC.getByte();
        inByte[1] = PrinterInformation.CMD_BYTE.SP.getByte();
        inByte[2] = (byte)space;
        inByte[3] = PrinterInformation.CMD_BYTE.FS.getByte();
        inByte[4] = 'S';
        inByte[5] = 0x00;
        inByte[6] = (byte)space;
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setCharacterRightSpace() finished.");
    }

    /**
     * Set the line spacing for the following text characters.
     *
     * @param interlineSpace the interline space
     * @throws PrinterException If interlineSpace is smaller than 0 or larger than 255, error code is ERR_PARAM
     */
    public void setLineSpacing(int interlineSpace) throws PrinterException {
        Logging.i(TAG, clientAddress, "setLineSpacing() start --------------------");
        assertConnection(2);
        if(interlineSpace < LINE_SPACING_MIN || interlineSpace > LINE_SPACING_MAX){
            String msg = "lineSpacing is invalid: " + interlineSpace;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        byte[] inByte = new byte[3];
        inByte[0] = PrinterInformation.CMD_BYTE.ESC.getByte();
        inByte[1] = '3';
        inByte[2] = (byte)interlineSpace;
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setLineSpacing() finished.");
    }

    /**
     * Moves the position for printing for the following text characters and barcode.
     *
     * @param x the x
     * @throws PrinterException If x is smaller than 0 or larger than 2399, error code is ERR_PARAM
     */
    public void setHorizontalPosition(int x) throws PrinterException {
        Logging.i(TAG, clientAddress, "setHorizontalPosition() start --------------------");
        assertConnection(2);

        if (x < HORIZONTAL_POSITION_MIN || x > HORIZONTAL_POSITION_MAX) {
            String msg = "horizontalPosition is invalid: " + x;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        byte[] inByte = new byte[4];
        inByte[0] = PrinterInformation.CMD_BYTE.ESC.getByte();
        inByte[1] = '$';
        inByte[2] = (byte) (x % 256);
        inByte[3] = (byte) (x / 256);
        write(inByte, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setHorizontalPosition() finished.");
    }

    /**
     * Enter the page mode.
     *
     * @param x the x
     * @param y the y
     * @param width the width
     * @param height the height
     * @param direction the direction
     * @throws PrinterException If any parameter out of range, error code is ERR_PARAM
     * If direction is empty, error code is ERR_PARAM
     * If direction is invalid, error code is ERR_PARAM
     */
    public void selectPageMode(int x, int y, int width, int height, Direction direction)
            throws PrinterException {
        Logging.i(TAG, clientAddress, "selectPageMode() start --------------------");
        assertConnection(2);
        if (x < PAGEMODE_WIDTH_DOT_MIN || x > PAGEMODE_WIDTH_DOT_MAX) {
            String msg = "startX is invalid: " + x;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (y < PAGEMODE_HEIGHT_DOT_MIN || y > PAGEMODE_HEIGHT_DOT_MAX) {
            String msg = "startY is invalid: " + y;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (width < PAGEMODE_PRINT_WIDTH_DOT_MIN || width > PAGEMODE_PRINT_WIDTH_DOT_MAX) {
            String msg = "width is invalid: " + width;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (height < PAGEMODE_PRINT_HEIGHT_DOT_MIN || height > PAGEMODE_PRINT_HEIGHT_DOT_MAX) {
            String msg = "height is invalid: " + height;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        if (direction == null) {
            throw new PrinterException(ErrorCode.ERR_PARAM, "direction is empty!");
        }
        switch (direction) {
        case DIRECTION_LEFT_TO_RIGHT:
        case DIRECTION_BOTTOM_TO_TOP:
        case DIRECTION_RIGHT_TO_LEFT:
        case DIRECTION_TOP_TO_BOTTOM:
            break;

        default:
            String msg = "direction is invalid: " + direction;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        int directionByte = direction.getValue();
        Logging.i(TAG, clientAddress, String.format("Direction = %s(%d)",
                direction, directionByte));

        int xH = x / 256;
        int xL = x % 256;
        int yH = y / 256;
        int yL = y % 256;
        int dxH = width / 256;
        int dxL = width % 256;
        int dyH = height / 256;
        int dyL = height % 256;

        Logging.i(TAG, clientAddress, String.format(
                "xH = %d, xL = %d, yH = %d, yL = %d, dxH = %d, dxL = %d, dyH = %d, dyL = %d",
                xH, xL, yH, yL, dxH, dxL, dyH, dyL));

        write(new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), 'L',
                PrinterInformation.CMD_BYTE.ESC.getByte(), 'W',
                (byte) xL, (byte) xH, (byte) yL, (byte) yH,
                (byte) dxL, (byte) dxH, (byte) dyL, (byte) dyH, PrinterInformation.CMD_BYTE.ESC.getByte(),
                'T',  (byte) directionByte}, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- selectPageMode() finished.");
    }

    /**
     * Print the page mode data in the reception buffer.
     *
     * @throws PrinterException If write failed, error code is ERR_WRITE_FAULT
     */
    public void printPageModeData() throws PrinterException {
        Logging.i(TAG, clientAddress, "printPageModeData() start --------------------");
        assertConnection(2);
        write(new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), PrinterInformation.CMD_BYTE.FF.getByte()},
                0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "Print page mode data.");
        Logging.i(TAG, clientAddress, "-------------------- printPageModeData() finished.");
    }

    /**
     * Return to the standard mode from the page mode.
     *
     * @throws PrinterException If write failed, error code is ERR_WRITE_FAULT
     */
    public void selectStandardMode() throws PrinterException {
        Logging.i(TAG, clientAddress, "selectStandardMode() start --------------------");
        assertConnection(2);
        write(new byte[]{PrinterInformation.CMD_BYTE.ESC.getByte(), 'S'}, 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "Set to standard mode.");
        Logging.i(TAG, clientAddress, "-------------------- selectStandardMode() finished.");
    }

    /**
     * Set the page mode printing area that is designated in the page mode.
     *
     * @param y the y
     * @throws PrinterException If y is smaller than 0 or larger than 2399, error code is ERR_PARAM
     */
    public void setPageModeVerticalPosition(int y) throws PrinterException {
        Logging.i(TAG, clientAddress, "setPageModeVerticalPosition() start --------------------");
        assertConnection(2);

        if (y < PAGEMODE_VERTICAL_POSITION_MIN || y > PAGEMODE_VERTICAL_POSITION_MAX) {
            String msg = "verticalPosition is invalid: " + y;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        int yH = y / 256;
        int yL = y % 256;

        Logging.i(TAG, clientAddress, String.format("nh = %d, nl = %d", yH, yL));

        write(new byte[]{PrinterInformation.CMD_BYTE.GS.getByte(), '$', (byte) yL, (byte) yH}
                , 0, configWriteTimeout, false);
        Logging.i(TAG, clientAddress, "-------------------- setPageModeVerticalPosition() finished.");
    }

    /**
     * Control transaction.
     *
     * @param transaction the transaction
     * @throws PrinterException If transaction is empty, error code is ERR_PARAM
     * If transaction is invalid, error code is ERR_PARAM
     */
    public void controlTransaction(TransactionFunction transaction) throws PrinterException {
        Logging.i(TAG, clientAddress, "controlTransaction() is called. Transaction is " + transaction);
        assertConnection(2);
        if (transaction == null) {
            throw new PrinterException(ErrorCode.ERR_PARAM, "transaction is empty!");
        }

        switch (transaction) {
        case TRANSACTION_START:
            Logging.i(TAG, clientAddress, "Bulk transfer start --------------------");
            if (!transporter.startBulkTransfer(mWriteTimeout)) {
                Logging.w(TAG, clientAddress, "Control transaction is running. Drop the previous commands.");
            }
            break;

        case TRANSACTION_PRINT:
            try {
                if (!transporter.finishBulkTransfer(mWriteTimeout)) {
                    String msg = "Control transaction has not yet been started!";
                    Logging.e(TAG, clientAddress, msg);
                    throw new PrinterException(ErrorCode.ERR_TRANSACTION_STOPPED, msg);
                }
            } catch (IOException e) {
                String msg = "Failed to send data!";
                Logging.e(TAG, clientAddress, msg + getClassLine(e));
                throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
            } catch (PrinterException e) {
                String msg = e.getMessage();
                Logging.e(TAG, clientAddress, msg + getClassLine(e));
                throw e;
            }
            Logging.i(TAG, clientAddress, "-------------------- Bulk transfer finished.");
            break;

        case TRANSACTION_CLEAR:
            if (!transporter.finishBulkTransferWithoutSending()) {
                String msg = "Control transaction has not yet been started!";
                Logging.e(TAG, clientAddress, msg);
                throw new PrinterException(ErrorCode.ERR_TRANSACTION_STOPPED, msg);
            }
            Logging.i(TAG, clientAddress, "-------------------- Bulk transfer finished.");
            break;

        default:
            throw new PrinterException(ErrorCode.ERR_PARAM, "Invalid parameter!");
        }
    }

    /**
     * The logo image required for printing is saved in the desired Logo image
     * number inside the printer.<br>
     * The image is made binary with error diffusion dithering.
     *
     * @param filePath Path of the image file to register. It must be stored in the phone.
     * @param regNum Registration logo image number.
     * @throws PrinterException If regNum is smaller than 0x00 or larger than 99, error code is ERR_PARAM
     */
    public void registerLogo(String filePath, int regNum) throws PrinterException {
        registerLogo(filePath, regNum, Dithering.DITHERING_ERRORDIFFUSION);
    }

    /**
     * The logo image required for printing is saved in the desired Logo image
     * number inside the printer.<br>
     * The way to make the image a binary is specified in the parameter.
     *
     * @param filePath Path of the image file to register. It must be stored in the phone.
     * @param regNum Registration logo image number.
     * @param dithering Printed dithering type.
     * @throws PrinterException If regNum is smaller than 0x00 or larger than 99, error code is ERR_PARAM
     */
    public void registerLogo(String filePath, int regNum, Dithering dithering) throws PrinterException {
        Logging.i(TAG, clientAddress, "registerLogo() start --------------------");
        assertConnection(1);
        if(regNum < LOGO_IMAGE_REGNUM_MIN || regNum > LOGO_IMAGE_REGNUM_MAX){
            String msg = "regNum is invalid: " + regNum;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }
        
        File file = new File(filePath);

        // Check file type
        int stateFile = -1;
        String fileType = assertFileValidity(filePath);

        switch(fileType){
            case "bmp":
                stateFile = 0;
                break;
            case "jpg":
                stateFile = 1;
                break;
            case "jpeg":
                stateFile = 2;
                break;
            case "png":
                stateFile = 3;
                break;
        }

        if(stateFile != 0 && stateFile != 1 && stateFile != 2 && stateFile != 3){
            Logging.e(TAG, clientAddress, "File type not support!");
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }

        // Generates binary print image data.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            String mimeType = options.outMimeType;
            
            // The type stays null when the file cannot be decoded.
            if (mimeType != null && (mimeType.equals("image/bmp") || mimeType.equals("image/jpeg")
                    || mimeType.equals("image/png"))) {
                Logging.i(TAG, clientAddress, "Image size: " 
                        + options.outWidth + " x " + options.outHeight);
                
                if (options.outWidth < LOGO_IMAGE_SIZE_WIDTH_MIN 
                        || options.outWidth > LOGO_IMAGE_SIZE_WIDTH_MAX) {
                    String msg = "Image width size is invalid: " + options.outWidth;
                    Logging.e(TAG, clientAddress, msg);
                    throw new PrinterException(ErrorCode.ERR_FILE_INVALID, msg);
                }

                if (options.outHeight < LOGO_IMAGE_SIZE_HEIGHT_MIN 
                        || options.outHeight > LOGO_IMAGE_SIZE_HEIGHT_MAX) {
                    String msg = "Image height size is invalid: " + options.outHeight;
                    Logging.e(TAG, clientAddress, msg);
                    throw new PrinterException(ErrorCode.ERR_FILE_INVALID, msg);
                }

                if ((options.outWidth + 7) / 8 * options.outHeight > LOGO_DATA_SIZE_MAX) {
                    String msg = "Image size is invalid: " + (options.outWidth + 7) / 8 * options.outHeight;
                    Logging.e(TAG, clientAddress, msg);
                    throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE, msg);
                }

                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                Bitmap setBitmap = bitmap;
                
                if (bitmap.hasAlpha()) {
                    Logging.i(TAG, clientAddress, "bitmap.hasAlpha is ture.");
                    setBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(setBitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(0, 0, options.outWidth, options.outHeight, paint);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }

                byte[] data;
                if (dithering == Dithering.DITHERING_ERRORDIFFUSION) {
                    int[] argbBuffer = new int[ options.outWidth * options.outHeight];
                    setBitmap.getPixels(argbBuffer, 0, options.outWidth, 0, 0, options.outWidth, options.outHeight);
                    DitheringTool ditheringTool = new DitheringTool(options.outWidth, options.outHeight, argbBuffer);
                    data = ditheringTool.dither();
                
                } else {
                    // Generate binary print image data to print
                    Bitmap dstBitmap = FileUtil.getMonoChromeImage(setBitmap);
                    data = FileUtil.getRasterBitImage(dstBitmap);
                }

                int tensDigit = regNum / 10 + '0';
                int onesDigit = regNum % 10 + '0';

                byte[] inByte = new byte[18];
                inByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
                inByte[1] = '8';
                inByte[2] = 'L';
                inByte[3] = (byte) ((data.length + 11) % 256);
                inByte[4] = (byte) ((data.length + 11) / 256);
                inByte[5] = (byte) ((data.length + 11) / 65536);
                inByte[6] = (byte) ((data.length + 11) / 16777216);
                inByte[7] = '0';
                inByte[8] = 'C';
                inByte[9] = '0';
                inByte[10] = (byte) tensDigit;
                inByte[11] = (byte) onesDigit;
                inByte[12] = 0x01;
                inByte[13] = (byte) (options.outWidth % 256);
                inByte[14] = (byte) (options.outWidth / 256);
                inByte[15] = (byte) (options.outHeight % 256);
                inByte[16] = (byte) (options.outHeight / 256);
                inByte[17] = '1';

                byte[] inputData = new byte[inByte.length + data.length];
                int i = 0;

                while (i < inputData.length) {
                    if (i < inByte.length) {
                        inputData[i] = inByte[i];
                    }else {
                        inputData[i] = data[i - inByte.length];
                    }
                    i++;
                }
                
                write(inputData, 0, mWriteTimeout, true);
                Logging.i(TAG, clientAddress, "Register logo " + regNum);
            } else {
                String msg = "Mime type not support: " + mimeType;
                Logging.e(TAG, clientAddress, msg);
                throw new PrinterException(ErrorCode.ERR_FILE_INVALID, msg);
            }
        } catch (OutOfMemoryError error) {
            throw new PrinterException(ErrorCode.ERR_WORKAREA_NO_MEMORY, "Specified memory size is insufficient.");
        }
        Logging.i(TAG, clientAddress, "-------------------- registerLogo() finished.");
    }

    /**
     * Delete the registered logo data.
     *
     * @param regNum Deleted logo number.
     * @throws PrinterException If regNum is smaller than 0x00 or larger than 99, error code is ERR_PARAM
     */
    public void deleteLogo(int regNum) throws PrinterException 
    {
        Logging.i(TAG, clientAddress, "deleteLogo() start --------------------");

        assertConnection(1);
        if(regNum < LOGO_IMAGE_REGNUM_MIN || regNum > LOGO_IMAGE_REGNUM_MAX){
            String msg = "regNum is invalid: " + regNum;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        int tensDigit, onesDigit;

        byte[] inByte = new byte[9];

        tensDigit = regNum / 10 + '0';
        onesDigit = regNum % 10 + '0';

        inByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
        inByte[1] = '(';
        inByte[2] = 'L';
        inByte[3] = 4;
        inByte[4] = 0;
        inByte[5] = 0x30;
        inByte[6] = 'B';
        inByte[7] = (byte) tensDigit;
        inByte[8] = (byte) onesDigit;
        write(inByte, 0, configWriteTimeout, true);
        Logging.i(TAG, clientAddress, "Delete logo " + regNum);
        Logging.i(TAG, clientAddress, "-------------------- deleteLogo() finished.");
    }

    /**
     * A style sheet is registered to the printer that corresponds to a
     * registered number from 1 to 4.
     *
     * @param filePath Path of the css file to register. It must be stored in the phone.
     * @param regNum Register style sheet number.
     * @throws PrinterException If regNum is smaller than 1 or larger than 4, error code is ERR_PARAM
     * If file type not support or the file is invalid, error code is ERR_FILE_INVALID
     */
    public void registerStyleSheet(String filePath, int regNum) throws PrinterException {
        Logging.i(TAG, clientAddress, "registerStyleSheet() start --------------------");
        assertConnection(1);
        if(regNum < STYLE_SHEET_REGNUM_MIN || regNum > STYLE_SHEET_REGNUM_MAX){
            String msg = "regNum is invalid: " + regNum;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        String fileType = assertFileValidity(filePath);
        boolean isSendFile = false;
        switch(fileType){
            case "css":
                isSendFile = true;
                break;
        }

        if(!isSendFile){
            Logging.e(TAG, clientAddress, "File type not support!");
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }

        File file = new File(filePath);
        int braceBalance = 0;
        int fileLength = 0;
        int patternCount = 0;

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line;
            while ((line = reader.readLine()) != null) {
                for (char c : line.toCharArray()) {
                    // Only ASCII characters are accepted.
                    if (c > 0x007F) {
                        throw new IOException("css file structure is invalid!!");
                    }

                    if (c == '{') {
                        patternCount++;
                        braceBalance--;

                        if (braceBalance < -1) {
                            throw new IOException("css file structure is invalid!!");
                        }
                        if (patternCount > 64) {
                            throw new IOException("{} pattern number is larger than 64!");
                        }
                    } else if (c == '}') {
                        braceBalance++;

                        if (braceBalance != 0) {
                            throw new IOException("css file structure is invalid!");
                        }
                    }
                }
            }
            reader.close();

            if (braceBalance != 0) {
                throw new IOException("css file structure is invalid!");
            }
            if (patternCount == 0) {
                throw new IOException("Can not find {} pattern!");
            }
            fileLength = (int) file.length();

            byte[] inByte = new byte[5 + fileLength + 1];
            int j = 0;

            inByte[j++] = PrinterInformation.CMD_BYTE.GS.getByte();
            inByte[j++] = '{';
            inByte[j++] = '1';

            inByte[j++] = (byte) regNum;
            inByte[j++] = (byte) patternCount;

            byte[] data = new byte[128];
            FileInputStream fileIs = new FileInputStream(file);
            int readCount;

            while ((readCount = fileIs.read(data)) > 0) {
                int i = 0;

                while (i < readCount) {
                    inByte[j++] = data[i++];
                }
            }
            fileIs.close();
            inByte[j++] = 0x00;
            write(inByte, 0, mWriteTimeout, true);
            Logging.i(TAG, clientAddress, "Register style sheet " + regNum);
        } catch (IOException e) {
            String msg = "invalid file: " + e.getMessage();
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, msg);
        }
        Logging.i(TAG, clientAddress, "-------------------- registerStyleSheet() finished.");
    }

    /**
     * Delete the registered style sheet.
     *
     * @param regNum Register style sheet number.
     * @throws PrinterException If regNum is smaller than 1 or larger than 4, error code is ERR_PARAM
     */
    public void deleteStyleSheet(int regNum) throws PrinterException {
        Logging.i(TAG, clientAddress, "deleteStyleSheet() start --------------------");
        assertConnection(1);
        if(regNum < STYLE_SHEET_REGNUM_MIN || regNum > STYLE_SHEET_REGNUM_MAX){
            String msg = "regNum is invalid: " + regNum;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        byte[] writeByte = new byte[4];
        writeByte[0] = PrinterInformation.CMD_BYTE.GS.getByte();
        writeByte[1] = '{';
        writeByte[2] = '2';
        writeByte[3] = (byte) regNum;
        write(writeByte, 0, configWriteTimeout, true);
        Logging.i(TAG, clientAddress, "Delete style sheet " + regNum);
        Logging.i(TAG, clientAddress, "-------------------- deleteStyleSheet() finished.");
    }

    /**
     * Reset the printer.
     *
     * @throws PrinterException If write failed, error code is ERR_WRITE_FAULT
     * If reset in TimeoutException, error code is ERR_TIMEOUT
     */
    public void reset() throws PrinterException {
        Logging.i(TAG, clientAddress, "reset() start --------------------");
        assertConnection(1);

        try {
            transporter.setResponseTimeout(mResponseTimeout);
            transporter.reset();
        } catch (IOException e) {
            String msg = "Failed to reset: " + e;
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_WRITE_FAULT, msg);
        } catch (TimeoutException e) {
            String msg = "Failed to reset: " + e;
            Logging.e(TAG, clientAddress, msg + getClassLine(e));
            throw new PrinterException(ErrorCode.ERR_TIMEOUT, msg);
        }
        Logging.i(TAG, clientAddress, "-------------------- reset() finished.");
    }

    /**
     * Set log level and log file size on device.
     *
     * @param logLevel Log level: 0, 1, 2.
     * @param logFileSize Log file size.
     * @throws PrinterException the printer exception
     */
    public void setLog(int logLevel, LogFileSize logFileSize) throws PrinterException {
        Logging.i(TAG, clientAddress, "setLog() start --------------------");

        if(logLevel < 0 || logLevel > 2){
            String msg = "logLevel is invalid: " + logLevel;
            Logging.e(TAG, clientAddress, msg);
            throw new PrinterException(ErrorCode.ERR_PARAM, msg);
        }

        if (logFileSize == null) {
            Logging.e(TAG, clientAddress, "logFileSize is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "logFileSize is empty!");
        }
        Logging.setupLogLevel(logLevel);
        Logging.setupLogFileSize(logFileSize);
        Logging.i(TAG, clientAddress, "-------------------- setLog() finished.");
    }

    /**
     * @return true if it opened, false otherwise.
     */
    public boolean isOpened() {
        return isOpened;
    }

    public void selectCharacterSet(CharacterSet charset) throws PrinterException{
        if(charset == null){
            Logging.e(TAG, clientAddress, "charSet is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "charSet is empty!");
        }
        codePage = charset;
        Logging.i(TAG, clientAddress, "Select char set " + codePage);
    }

    public CharacterSet getCharacterSet(){
        return codePage;
    }

    public void selectInternationalCharacterSet(InternationalCharacterSet country) throws PrinterException{
        if(country == null){
            Logging.e(TAG, clientAddress, "Country is empty!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "Country is empty!");
        }
        internationalCharacter = country;
        Logging.i(TAG, clientAddress, "Select international char set " + internationalCharacter);
    }

    public InternationalCharacterSet getInternationalCharacterSet(){
        return internationalCharacter;
    }

    /**
     * Set write time out.<br>
     * The default value is 10 second (10000 millisecond).<br>
     * The valid range of the value is 1 to 90 second(1000 to 90000 millisecond).<br>
     * If it is smaller than TIMEOUT_MINIMUM, this value is set to TIMEOUT_MINIMUM.<br>
     * If it is larger than MAXIMUM, this value is set to TIMEOUT_MAXIMUM.<br>
     *
     * @param time_msec Time out value time (millisecond).
     * @throws PrinterException the printer exception
     */
    public void setWriteTimeout(int time_msec) throws PrinterException {
        if (time_msec < TIMEOUT_MINIMUM) {
            Logging.w(TAG, clientAddress, "Write time out is smaller than TIMEOUT_MINIMUM. Set write timeout to minimum.");
            time_msec = TIMEOUT_MINIMUM;
        }else if (time_msec > TIMEOUT_MAXIMUM) {
            Logging.w(TAG, clientAddress, "Write time out is larget than TIMEOUT_MAXIMUM. Set write timeout to maximum.");
            time_msec = TIMEOUT_MAXIMUM;
        }
        Logging.i(TAG, clientAddress, "Set write timeout to " + time_msec);
        mWriteTimeout = time_msec;
    }

    /**
     * Get write time out.<br>
     *
     * @return write timeout time (millisecond).
     */
    public int getWriteTimeout() {
        return mWriteTimeout;
    }

    /**
     * Set response time out.<br>
     * The default value is 10 second (10000 millisecond). <br>
     * The valid range of the value is 1 to 90 second(1000 to 90000 millisecond). <br>
     * If it is smaller than TIMEOUT_MINIMUM, this value is set to TIMEOUT_MINIMUM. <br>
     * If it is larger than MAXIMUM, this value is set to TIMEOUT_MAXIMUM. <br>
     *
     * @param time_msec time out value time (millisecond).
     * @throws PrinterException the printer exception
     */
    public void setResponseTimeout(int time_msec) throws PrinterException {
        if (time_msec < TIMEOUT_MINIMUM) {
            Logging.w(TAG, clientAddress, "Response time out is smaller than TIMEOUT_MINIMUM. Set response timeout to minimum.");
            time_msec = TIMEOUT_MINIMUM;
        }else if (time_msec > TIMEOUT_MAXIMUM) {
            Logging.w(TAG, clientAddress, "Response time out is larget than TIMEOUT_MAXIMUM. Set response timeout to maximum.");
            time_msec = TIMEOUT_MAXIMUM;
        }
        Logging.i(TAG, clientAddress, "Set response timeout to " + time_msec);
        mResponseTimeout = time_msec;

    }

    /**
     * Get response time out.<br>
     *
     * @return response timeout time (millisecond).
     */
    public int getResponseTimeout() {
        return mResponseTimeout;
    }

    private String getClassLine(Throwable e) {
        StackTraceElement ste = e.getStackTrace()[0];
        return "(" + ste.getClassName() + ":" + ste.getLineNumber() + ")";
    }
}
