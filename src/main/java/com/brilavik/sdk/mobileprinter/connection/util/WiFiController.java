/*
 * Holds one TCP socket to the printer and its buffered streams. setupConnection, called from
 * WiFiConnector.ConnectRunnable, stores them, after which isConnected turns true; read polls the
 * input without blocking, and write sends data in flushed 1024-byte chunks on the inherited
 * threadPool while the caller waits up to writeTimeout. reset closes the socket, then sends
 * RESET_CMD as a separate request to an information port taken from the config file and compares
 * the reply with RESET_RESP. clean releases only the socket and streams, so reset and reconnect
 * still use the address and port kept from the last socket.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.utility.ConfigFileReader;
import com.brilavik.sdk.mobileprinter.utility.Logging;
import com.brilavik.sdk.mobileprinter.utility.OneRequestSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WiFiController extends BaseController {

    public WiFiController(Context context, PrinterModel printerModel) {
        super(context, printerModel);
    }

    public final static String TAG = WiFiController.class.getSimpleName();
    /**
     * Written by setupConnection on the connect thread and read on callers' threads; clean leaves
     * it set so reset and reconnect still know the printer.
     */
    private volatile String address;
    private int port;
    private volatile Socket wifiSocket = null;
    /**
     * The output buffer matches the 1024-byte chunks of _write, and every chunk is flushed, so
     * nothing waits in it between writes.
     */
    private BufferedInputStream bufferedInputStream;
    private BufferedOutputStream bufferedOutputStream;

    /**
     * Outcome of the reset task: TIIMEOUT when fewer reply bytes than RESET_RESP arrive,
     * WRITE_FAULT when sending fails or any compared byte differs.
     */
    private enum ResetResult {
        SUCCESS,
        WRITE_FAULT,
        TIIMEOUT,
    }

    // Reset request sent to the information port and the response expected back
    public static final byte[] RESET_CMD = new byte[]{0x53, 0x49, 0x49, 0x00, 0x00, -64, 0x40, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00};
    /**
     * Its length is the number of reply bytes that reset asks OneRequestSender to read.
     */
    public static final byte[] RESET_RESP = new byte[]{0x53, 0x49, 0x49, 0x00, 0x00, -63, 0x40, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00};

    /**
     * Called from the connect thread. Rejects a second socket until clean() has cleared the first.
     * Address and port are taken from the socket, so reconnect() dials the resolved IP rather than
     * the original host name. The socket is stored last, so isConnected() reports true only once
     * the streams exist.
     */
    void setupConnection(Socket socket) throws IOException {
        Logging.i(TAG, getAddress(), "Set up socket information.");
        if (wifiSocket != null) {
            throw new IOException("Connection already exists!");
        }
        address = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream(), 1024);
        bufferedInputStream = new BufferedInputStream(socket.getInputStream(), 512);
        wifiSocket = socket;
    }


    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true once a socket has connected, even after the peer drops, so
        // a lost link shows up only when a read or write fails.
        return (wifiSocket != null) && wifiSocket.isConnected() && (address != null);
    }

    @Override
    public String getAddress() {
        // The volatile field is read once into a local so the null test and the return see the
        // same value.
        String printerAddress = address;
        if (printerAddress != null) {
            return printerAddress;
        } else {
            return "";
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException, NullPointerException {
        if (buffer == null) {
            throw new NullPointerException("Buffer is null!");

        } else if (!isConnected()) {
            throw new IOException("Connection does not exist!");

        } else {
            // Returns 0 when no byte is ready, so callers must poll; otherwise it returns up to
            // buffer.length bytes that can be read without blocking.
            if (bufferedInputStream.available() > 0) {
                return bufferedInputStream.read(buffer, 0, buffer.length);
            } else {
                return 0;
            }
        }
    }

    @Override
    public void write(byte[] data) throws IOException, PrinterException {
        _write(data, false);
    }

    @Override
    public void write(final byte[] data, final boolean stopIfResetting) throws IOException, PrinterException {
        super.write(data, stopIfResetting);
        _write(data, stopIfResetting);
    }

    private void _write(final byte[] data, final boolean stopIfResetting) throws IOException, PrinterException {
        // For 2500 bytes the chunks are 1024, 1024 and 452; for exactly 1024 bytes the test 0 +
        // 1024 < 1024 fails, so one tail write sends them all. The reset and timeout checks come
        // before each chunk, so the logged size counts only bytes already sent.
        FutureTask<WriteResult> future = new FutureTask<WriteResult>(new Callable<WriteResult>() {
            @Override
            public WriteResult call() throws Exception {
                // A flag left by an earlier timed-out write must not stop this one.
                isTimeout = false;
                int writeLength = 1024;

                try {
                    int sentCounter = 0;
                    while (sentCounter < data.length) {
                        // If reset flag is true, stop sending.
                        if (stopIfResetting && resetFlag) {
                            Logging.w(TAG, getAddress(), "Reset flag is true, stop sending.(send data size=" + sentCounter + ")");
                            isWriting = false;
                            return WriteResult.CANCELED;
                        }
                        // If connection timeout, stop sending.
                        if (isTimeout) {
                            Logging.d(TAG, getAddress(), "Force stop sending.(send data size=" + sentCounter + ")");
                            return WriteResult.SUUCESS;
                        }
                        if ((sentCounter + writeLength) < data.length) {
                            bufferedOutputStream.write(data, sentCounter, writeLength);
                            bufferedOutputStream.flush();
                            sentCounter += writeLength;
                        } else {
                            bufferedOutputStream.write(data, sentCounter, data.length - sentCounter);
                            bufferedOutputStream.flush();
                            sentCounter = data.length;
                        }
                    }
                } catch (IOException e) {
                    Logging.e(TAG, getAddress(), "Send failed: " + e);
                    // A failed write or flush ends the task with FAIL, which the caller turns into
                    // an IOException.
                    return WriteResult.FAIL;
                }

                Logging.i(TAG, getAddress(), data.length + " bytes had been sent.");
                return WriteResult.SUUCESS;
            }
        });

        threadPool.execute(future);

        try {
            // Bounds the whole send by writeTimeout; a FAIL result is rethrown as IOException
            // inside this try and then rewrapped by the handler below.
            WriteResult result = future.get(writeTimeout, TimeUnit.MILLISECONDS);
            isWriting = false;
            isTimeout = false;
            if (result == WriteResult.FAIL) {
                throw new IOException("Failed to send data!");
            } else if (result == WriteResult.CANCELED) {
                throw new PrinterException(ErrorCode.ERR_CANCELED, "Function is canceled.");
            }
        } catch (InterruptedException | ExecutionException | IOException e) {
            isWriting = false;
            future.cancel(true);
            final String errorMessage = "Failed to send data! " + e.getMessage();
            Logging.e(TAG, getAddress(), errorMessage);
            throw new IOException(errorMessage);
        } catch (TimeoutException e) {
            isWriting = false;
            // isTimeout stays set so a running task stops before its next chunk. The next
            // write's task clears it when it starts.
            isTimeout = true;
            // cancel(true) interrupts the pool thread, which may be blocked inside write or flush.
            future.cancel(true);
            final String errorMessage = "Write timeout(" + writeTimeout + ")! " + e.getMessage();
            Logging.e(TAG, getAddress(), errorMessage);
            throw new PrinterException(ErrorCode.ERR_TIMEOUT, errorMessage);
        }
    }

    @Override
    public void reset() throws IOException, TimeoutException {
        super.reset();
        clean();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // A config value that is not an integer throws NumberFormatException, an
            // IllegalArgumentException, which the catch below turns into an IOException.
            final int infoport = Integer.parseInt(ConfigFileReader.get("INFORMATIONPORT", "26100"));
            FutureTask<ResetResult> task = new FutureTask<ResetResult>(new Callable<ResetResult>() {
                @Override
                public ResetResult call() throws Exception {
                    Logging.i(TAG, getAddress(), "Send reset command to " + getAddress() + ":" + infoport);
                    byte[] ret;
                    try {
                        // Reads back as many bytes as RESET_RESP holds, waiting at most
                        // responseTimeout as passed to the sender.
                        ret = OneRequestSender.sendOneRequest(getAddress(), infoport, RESET_CMD, RESET_RESP.length, responseTimeout);
                    } catch (IOException e) {
                        return ResetResult.WRITE_FAULT;
                    }
                    if (ret.length < RESET_RESP.length) {
                        return ResetResult.TIIMEOUT;
                    } else {
                        // Only the first RESET_RESP.length bytes are compared; a reply longer than
                        // that still succeeds if they match.
                        for (int i = 0; i < RESET_RESP.length; i++) {
                            byte resp = RESET_RESP[i];
                            if (ret[i] != resp) {
                                return ResetResult.WRITE_FAULT;
                            }
                        }
                    }
                    return ResetResult.SUCCESS;
                }
            });
            executor.submit(task);
            // task.get has no timeout of its own, so this waits until the request finishes.
            if (task.get() == ResetResult.WRITE_FAULT) {
                throw new IOException("Failed to send request!");
            } else if (task.get() == ResetResult.TIIMEOUT) {
                throw new TimeoutException("Failed to receive response of reset.");
            }
        } catch (IOException | InterruptedException | ExecutionException | IllegalArgumentException e) {
            Logging.e(TAG, getAddress(), "Failed to send reset command: " + e);
            throw new IOException(e);
        } finally {
            // Shut down in every case so the single worker thread of this reset does not stay
            // alive.
            executor.shutdown();
        }
    }

    @Override
    public boolean reconnect() {
        Logging.i(TAG, getAddress(), "WiFi reconnection is started ---------------------");

        final long TIMEOUT = 30000;
        boolean connected;

        if (wifiSocket != null) {
            try {
                clean();
            } catch (IOException e) {
                Logging.e(TAG, getAddress(), "Failed to clean up previous socket. Ignore it.");
            }
        }

        // A reconnect thread that is still running from an earlier call is reused instead of
        // starting a second one, which could make setupConnection reject its socket.
        if (reconnectThread == null || !reconnectThread.isAlive()) {
            reconnectThread = new Thread(new WiFiConnector.ConnectRunnable(this, address, port), "reconnect by wifi");
            reconnectThread.start();
        }

        long startTime = System.currentTimeMillis();
        while (true) {
            if ((System.currentTimeMillis() - startTime) >= TIMEOUT) { // Reconnect failed for 30000 millisecond.
                connected = false;
                break;
            }
            if (isConnected()) { // Reconnect successful.
                connected = true;
                break;
            }
        }

        Logging.i(TAG, getAddress(), "--------------------- WiFi reconnection is finished.");

        return connected;
    }

    /**
     * Synchronized so two callers cannot close the same streams and socket at once. The output
     * stream is closed before the input stream and the socket.
     */
    private synchronized void clean() throws IOException {
        Logging.i(TAG, getAddress(), "Clean up WiFi connection.");
        if (wifiSocket != null) {
            // Cleared even when a close throws, so a broken socket is never kept.
            try {
                bufferedOutputStream.close();
                bufferedInputStream.close();
                wifiSocket.close();
            } finally {
                wifiSocket = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        Logging.i(TAG, getAddress(), "Close WiFi controller.");
        // The base class is closed before the socket and streams are released.
        super.close();
        clean();
    }

    @Override
    public boolean getSecureValue() {
        return false;
    }
}
