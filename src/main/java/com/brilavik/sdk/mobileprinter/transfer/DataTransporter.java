/*
 * Buffers outgoing printer bytes in a 10 MiB array and writes them through a Controller. Outside
 * bulk mode, each send writes everything buffered at once and empties the buffer. Between
 * startBulkTransfer and finishBulkTransfer, bytes gather and go out as one flushed array at the
 * end, except calls marked end-of-command, which write only their own bytes at once. The buffer,
 * its pointer and the bulk flag are shared state guarded by the object's monitor. The reset flag
 * is mirrored into the controller, and the connection queries simply delegate to it.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.Arrays;

public abstract class DataTransporter implements Transporter {
    public static final String TAG = DataTransporter.class.getSimpleName();

    protected Controller controller;
    /**
     * True between startBulkTransfer and either finish method; it decides whether send() writes at
     * once or keeps bytes in the buffer.
     */
    protected boolean onBulkTransfer = false;
    /**
     * Write timeout for the final bulk write; every start or finish call overwrites it with its
     * argument.
     */
    private int bulkTransferWriteTimeout = 10000;
    private boolean onReset = false;

    /**
     * The most bytes send() can hold before it throws ERR_OVER_MAX_DATA_SIZE.
     */
    private final int WRITE_BUFFER_SIZE = 1024 * 1024 * 10;
    private byte[] writeBuffer;
    /**
     * Next free index in writeBuffer, and so also the count of buffered bytes.
     */
    private int write_buffer_pointer = 0;

    public DataTransporter(Controller controller) {
        this.controller = controller;
        writeBuffer = new byte[WRITE_BUFFER_SIZE];
    }

    @Override
    public boolean isConnected() {
        return controller.isConnected();
    }

    @Override
    public boolean isBulkTransfering() {
        return onBulkTransfer;
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public String getClientAddress() {
        return controller.getAddress();
    }

    @Override
    public PrinterModel getPrinterModel() {
        return controller.getPrinterModel();
    }

    @Override
    public Context getContext() {
        return controller.getContext();
    }

    @Override
    public boolean getSecureValue() {
        return controller.getSecureValue();
    }

    @Override
    public synchronized boolean startBulkTransfer(int writeTimeout) {
        bulkTransferWriteTimeout = writeTimeout;
        if (onBulkTransfer) {
            write_buffer_pointer = 0;
            return false;
        } else {
            Logging.i(TAG, getClientAddress(), "Set onBulkTransfer = true");
            onBulkTransfer = true;
            return true;
        }
    }

    @Override
    public boolean finishBulkTransfer(int writeTimeout) throws IOException, PrinterException {
        bulkTransferWriteTimeout = writeTimeout;

        if (onBulkTransfer) {
            byte[] data;

            // The buffer is copied and reset under the lock that send() holds, and the write
            // happens after the lock is released, so a slow write does not hold the buffer.
            synchronized (this) {
                data = Arrays.copyOfRange(writeBuffer, 0, write_buffer_pointer);
                write_buffer_pointer = 0;
                Arrays.fill(writeBuffer, (byte) 0);

                Logging.i(TAG, getClientAddress(), "Set onBulkTransfer = false");
                onBulkTransfer = false;
            }

            _sendByteArray(data, bulkTransferWriteTimeout);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean finishBulkTransferWithoutSending() {
        if (onBulkTransfer) {
            write_buffer_pointer = 0;
            Arrays.fill(writeBuffer, (byte) 0);

            Logging.i(TAG, getClientAddress(), "Set onBulkTransfer = false");
            onBulkTransfer = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The reset flag reaches the controller through setResetFlag. During bulk mode the gathered
     * bytes are kept, so a later finishBulkTransfer still has them.
     */
    public void startReset(int responseTimeout) {
        Logging.i(TAG, getClientAddress(), "Start to process reset ...");
        controller.setResponseTimeout(responseTimeout);

        setResetFlag(true);

        // The flag is set first, so a send that holds the lock stops and lets the clean-up in.
        synchronized (this) {
            if (onBulkTransfer) {
                Logging.i(TAG, getClientAddress(), "On bulk transfering. Do not clean buffer.");
            } else {
                Logging.i(TAG, getClientAddress(), "Clean up buffer.");
                write_buffer_pointer = 0;
                Arrays.fill(writeBuffer, (byte) 0);
            }
        }
    }

    public void cancelReset() {
        setResetFlag(false);
    }

    @Override
    public synchronized void send(byte[] data, int writeTimeout, boolean endOfACommand, boolean flush)
            throws IOException, PrinterException {
        for (int i = 0; i < data.length; i++) {
            // On overflow, the bytes copied so far stay in the buffer and the pointer stays at the
            // limit.
            if (write_buffer_pointer == WRITE_BUFFER_SIZE) {
                Logging.e(TAG, getClientAddress(), "No buffer space for new data! Buffer size = " + WRITE_BUFFER_SIZE);
                throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE,
                        "No buffer space for new data! Buffer size = " + WRITE_BUFFER_SIZE);
            }

            writeBuffer[write_buffer_pointer++] = data[i];
        }

        StringBuilder sb = new StringBuilder();
        // Only the first 1000 bytes are logged, followed by an ellipsis.
        if (data.length > 1000) {
            sb.append(printBytes(data, 0, 1000)).append("...");
        } else {
            sb.append(printBytes(data, 0, data.length));
        }
        Logging.i(TAG, getClientAddress(), "data(hex): " + sb.toString());

        if (!onBulkTransfer) {
            _send(write_buffer_pointer, writeTimeout, flush);
        } else if (endOfACommand) {
            _send(data.length, writeTimeout, flush);
        }
    }

    protected synchronized void _send(int endIndex, int writeTimeout, boolean flush)
            throws IOException, PrinterException {
        controller.setWriteTimeout(writeTimeout);

        int startIndex = write_buffer_pointer - endIndex;

        try {
            controller.write(Arrays.copyOfRange(writeBuffer, startIndex,
                    write_buffer_pointer), flush);
        } catch (IOException | PrinterException e) {
            write_buffer_pointer = startIndex;
            Logging.d(TAG, getClientAddress(), "Write failed! Set write_buffer_pointer=" + write_buffer_pointer);
            throw e;
        }

        write_buffer_pointer = startIndex;
    }

    private synchronized void _sendByteArray(byte[] data, int writeTimeout)
            throws IOException, PrinterException {
        controller.setWriteTimeout(writeTimeout);

        Logging.i(TAG, getClientAddress(), "data to sent: " + printBytes(data, 0, data.length));
        controller.write(data, true);
    }

    private void printWriteBuffer() {
        StringBuilder sb = new StringBuilder();
        sb.append("WriteBuffer: ");
        for (int i = 0; i < write_buffer_pointer; i++) {
            sb.append(String.format("%02X ", writeBuffer[i]));
        }
        Logging.i(TAG, getClientAddress(), sb.toString());
    }

    /**
     * Lower-case hex with a space after each byte; from is inclusive, to is exclusive.
     */
    private String printBytes(byte[] buffer, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x ", buffer[i]));
        }
        return sb.toString();
    }

    @Override
    public void setResetFlag(boolean onReset) {
        this.onReset = onReset;
        controller.setResetFlag(this.onReset);
    }

    @Override
    public boolean getResetFlag() {
        return onReset;
    }

    /**
     * Zeroes and then drops the buffer, so no send or buffer clean-up can follow it.
     */
    protected void clearWriteBuffer() {
        Arrays.fill(writeBuffer, (byte) 0);
        writeBuffer = null;
    }
}
