/*
 * Adds a receive side to DataTransporter. A background thread polls the connection through an
 * offline-state monitor chosen by interface, copies incoming bytes into a 4096-byte ring buffer
 * and scans them for printer status frames. Each parsed status is stored and, while a listener is
 * registered, posted to the main Looper for delivery. Readers take bytes out through copyFromRing
 * and getReadSize under one static lock. Connection events drive online/offline status and a
 * reconnect loop, while reset() empties the ring and close() stops the thread and releases the
 * buffers.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilavik.sdk.mobileprinter.CallbackFunctionListener;
import com.brilavik.sdk.mobileprinter.PrinterStatus;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.transfer.monitor.BluetoothOfflineStateMonitor;
import com.brilavik.sdk.mobileprinter.transfer.monitor.OfflineStateListener;
import com.brilavik.sdk.mobileprinter.transfer.monitor.OfflineStateMonitor;
import com.brilavik.sdk.mobileprinter.transfer.monitor.UsbOfflineStateMonitor;
import com.brilavik.sdk.mobileprinter.transfer.monitor.WiFiOfflineStateMonitor;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public abstract class MonitoringDataTransporter extends DataTransporter implements OfflineStateListener {
    public static final String TAG = MonitoringDataTransporter.class.getSimpleName();

    /**
     * Loop condition of the receiving thread; volatile because close() clears it from another
     * thread.
     */
    private volatile boolean onMonitoring = false;
    /**
     * Ends the reconnect loop in onStateChanged once close() has run.
     */
    private volatile boolean closeCalled = false;
    /**
     * While false, updateStatus stores a status but posts nothing.
     */
    private boolean isCallbackStarted = false;
    protected Thread receivingAndMonitoringThread;

    public final int BUFFER_SIZE = 1024 * 4;
    private final byte[] bufferRing = new byte[BUFFER_SIZE];
    /**
     * Index where the next received byte goes, kept in 0..BUFFER_SIZE-1; volatile so
     * getWritePointerLocation can read it without the lock.
     */
    private volatile int read_buffer_write_pointer = 0;
    /**
     * Index of the oldest unread byte; equal pointers mean empty unless catchUpWithReadPointer is
     * set.
     */
    private int read_buffer_read_pointer = 0;
    /**
     * Set when the write pointer lands on the read pointer, which means the ring is full and
     * unread bytes were overwritten. A consuming read or a reset clears it.
     */
    private boolean catchUpWithReadPointer = false;

    private Handler handler;
    private PrinterStatus printerStatus;
    /**
     * Last status posted, so an equal status is not posted twice.
     */
    private PrinterStatus notifiedPrinterStatus;
    /**
     * Holds the listener's thread id only while onStatusChanged runs, and 0 otherwise.
     */
    private long callbackThreadId = 0;
    private static final int REQUEST_UPDATE_STATUS = 1;
    private CallbackFunctionListener statusUpdateListener;

    /**
     * Static, so every instance of this class orders its ring access on this same object.
     */
    private static Object lockAccessRingBuffer = new Object();

    public MonitoringDataTransporter(Controller controller) {
        super(controller);

        printerStatus = new PrinterStatus.PrinterStatusBuilder(getClientAddress()).build();
        isCallbackStarted = false;
        notifiedPrinterStatus = null;
    }

    /**
     * Always stores the new status, even null. It is posted only when a listener is registered and
     * the status differs by equals from the last one posted. Synchronized on this object, the same
     * monitor send() uses.
     */
    private synchronized void updateStatus(PrinterStatus printerStatus) {
        this.printerStatus = printerStatus;

        if (isCallbackStarted && printerStatus != null && !printerStatus.equals(notifiedPrinterStatus)) {
            Logging.i(TAG, getClientAddress(), "Status has been changed. Notify update status.");
            notifiedPrinterStatus = printerStatus;

            if (handler == null) {
                return;
            }

            try {
                Message msg = handler.obtainMessage(REQUEST_UPDATE_STATUS, notifiedPrinterStatus);
                msg.sendToTarget();
            } catch (NullPointerException npe) {
                Logging.e(TAG, getClientAddress(), npe.getMessage());
            }
        }
    }

    /**
     * Get PrinterStatus object.
     *
     * @return PrinterStatus object, which contains current printer status.
     */
    @Override
    public PrinterStatus getCurrentPrinterStatus() {
        return printerStatus;
    }

    @Override
    public long getCallbackThreadId() {
        return callbackThreadId;
    }

    /**
     * Register printer state update listener to monitor state changing of printer.
     *
     * @param listener State update listener.
     * @throws NullPointerException If listener is null.
     */
    @Override
    public void registerStatusUpdateListener(CallbackFunctionListener listener) throws NullPointerException {
        Logging.i(TAG, getClientAddress(), "Register PrinterStateUpdateListener.");

        if (listener == null) {
            throw new NullPointerException("PrinterAutoStateUpdateListener is null!");
        }

        statusUpdateListener = listener;

        // The Handler runs on the main Looper, so onStatusChanged is always called on the main
        // thread, one status at a time in posting order.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REQUEST_UPDATE_STATUS) {
                    PrinterStatus status = (PrinterStatus) msg.obj;

                    if (statusUpdateListener != null) {
                        callbackThreadId = Thread.currentThread().getId();
                        statusUpdateListener.onStatusChanged(status);
                        callbackThreadId = 0;
                    } else {
                        Logging.i(TAG, getClientAddress(), "No callback listener registered.");
                    }
                }
            }
        };

        // Set only after the handler exists. The current status is then posted at once unless it
        // equals the last one posted.
        isCallbackStarted = true;

        updateStatus(getCurrentPrinterStatus());
    }

    /**
     * Unregister printer state update listener.
     */
    @Override
    public void unregisterStatusUpdateListener() {
        // Clearing notifiedPrinterStatus makes a later registration post the current status again.
        // Messages already queued still reach handleMessage, which finds no listener and only
        // logs.
        Logging.i(TAG, getClientAddress(), "Unregister PrinterStateUpdateListener.");

        statusUpdateListener = null;

        isCallbackStarted = false;

        notifiedPrinterStatus = null;
    }

    /**
     * Start and run printer receiving and monitoring thread.
     */
    @Override
    public void startReceivingAndMonitoringThread() {
        // Start receiveThread
        updateMonitoringState(true);

        // The flag was set before the thread starts, so its while loop does not end on the first
        // check.
        receivingAndMonitoringThread = new Thread(new ReceivingAndMonitoringRunnable(this), "Receive and monitor thread");
        receivingAndMonitoringThread.start();
    }

    @Override
    public boolean isMonitoring() {
        return onMonitoring;
    }

    @Override
    public int getWritePointerLocation() {
        // A position a caller can later pass to copyFromRing(int, int) to peek at bytes received
        // after this point.
        return read_buffer_write_pointer;
    }

    private class ReceivingAndMonitoringRunnable implements Runnable {
        public final String SubTAG = ReceivingAndMonitoringRunnable.class.getSimpleName();
        private final MonitoringDataTransporter transporter;

        public ReceivingAndMonitoringRunnable(MonitoringDataTransporter transporter) {
            this.transporter = transporter;
        }

        @Override
        public void run() {
            Logging.i(SubTAG, getClientAddress(), "Receiving and monitoring thread start --------------------");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            int readSize;
            StringBuilder sb = new StringBuilder();
            byte[] readBuffer = new byte[BUFFER_SIZE];
            OfflineStateMonitor monitor;
            // The TCP case casts this object to TimeoutBasedTransporter, so a TCP transporter must
            // be one, or the cast throws and ends the thread.
            switch (getPrinterInterface()) {
                case PRN_IF_BT:
                    monitor = new BluetoothOfflineStateMonitor(getContext(), transporter, transporter);
                    break;
                case PRN_IF_USB:
                    monitor = new UsbOfflineStateMonitor(getContext(), transporter, transporter);
                    break;
                case PRN_IF_TCP:
                    monitor = new WiFiOfflineStateMonitor(getClientAddress(), transporter, (TimeoutBasedTransporter) transporter);
                    break;
                default:
                    // An unknown interface clears the monitoring flag and returns without creating
                    // a monitor.
                    Logging.e(SubTAG, getClientAddress(), "Unrecognized offline state monitor! Stop monitoring.");
                    transporter.updateMonitoringState(false);
                    return;
            }

            monitor.init();
            while (transporter.isMonitoring()) {
                // Bytes are read only on passes where checkOfflineState() returns true.
                if (monitor.checkOfflineState()) {
                    Logging.d(SubTAG, getClientAddress(), "checkOfflineState() = true");
                    try {
                        readSize = controller.read(readBuffer);
                        if (readSize > 0) {
                            sb.append("Received data: ");
                            for (int i = 0; i < readSize; i++) {
                                sb.append(String.format("%02X", readBuffer[i]));
                            }
                            Logging.i(SubTAG, getClientAddress(), sb.toString());

                            read_buffer_write_pointer = transporter.copyToRingAndUpdatePointer(readBuffer, readSize,
                                    read_buffer_write_pointer);
                        }
                        // Emptied on each pass, so every log line holds only one read.
                        flushStringBuilder(sb);
                    } catch (IOException ioe) {
                        Logging.w(SubTAG, getClientAddress(), "Got exception: " + ioe);
                        if (transporter.isConnected()) {
                            Logging.w(SubTAG, getClientAddress(), "Reading data thread is interrupted. Abort it.");
                        }
                    }
                }

                try {
                    // The 500 ms pause bounds how soon the loop notices close(), which waits up to
                    // 3 s for it.
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Logging.w(SubTAG, getClientAddress(), "Got exception: " + ie);
                }
            }

            monitor.clean();
            Logging.i(SubTAG, getClientAddress(), "-------------------- Receiving thread finished.");
        }

        private void flushStringBuilder(StringBuilder sb) {
            sb.delete(0, sb.length());
        }
    }

    private void printBufferRing() {
        StringBuilder sb = new StringBuilder();
        sb.append("BufferRing: ");
        for (int i = 0; i < BUFFER_SIZE; i++) {
            sb.append(String.format("%02X ", bufferRing[i]));
        }
        Logging.i(TAG, getClientAddress(), sb.toString());
    }

    /**
     * Writes size bytes from write_pointer with wrap-around, then scans only the new bytes for
     * status frames. The caller passes read_buffer_write_pointer, so read_pointer and
     * write_pointer start equal.
     */
    private int copyToRingAndUpdatePointer(byte[] buffer, int size, int write_pointer) {
        synchronized (lockAccessRingBuffer) {
            // Position where the newly received data starts
            int read_pointer = read_buffer_write_pointer;
            for (int i = 0; i < size; i++) {
                bufferRing[write_pointer % BUFFER_SIZE] = buffer[i];
                write_pointer++;
                write_pointer %= BUFFER_SIZE;

                // Landing on the read pointer means unread data is being overwritten. For example,
                // with read 10 and write 4000, 200 new bytes pass 10 and end at 104. The read
                // pointer then jumps to 104 and the oldest bytes are lost.
                if (read_buffer_read_pointer == write_pointer) {
                    catchUpWithReadPointer = true;
                }
            }

            read_buffer_write_pointer = write_pointer;

            if (catchUpWithReadPointer) {
                Logging.w(TAG, getClientAddress(), "Remaining data of read buffer is larger than " + BUFFER_SIZE + "! , "
                        + "Set read_pointer " + read_buffer_read_pointer + " to " + read_buffer_write_pointer);
                read_buffer_read_pointer = read_buffer_write_pointer;
            }

            // Scan the new data for 8-byte status frames, advancing one byte when none matches
            for (int i = read_pointer; i + PrinterStatus.ASBINFO_SIZE <= read_pointer + size; ) {
                PrinterStatus status = PrinterStatus.parsePrinterStatus(getClientAddress(),
                        bufferRing, (i % BUFFER_SIZE), PrinterStatus.ASBINFO_SIZE);
                if (status != null) {
                    // updateStatus takes this object's monitor while the static ring lock is held.
                    updateStatus(status);
                    i += PrinterStatus.ASBINFO_SIZE;
                } else {
                    i++;
                }
            }

            return write_pointer;
        }
    }

    @Override
    public byte[] copyFromRing(int start_pointer, int size) {
        return copyFromRing(start_pointer, size, false);
    }

    @Override
    public byte[] copyFromRingAndUpdatePointer(int size) {
        return copyFromRing(read_buffer_read_pointer, size, true);
    }

    @Override
    public int getReadSize() {
        synchronized (lockAccessRingBuffer) {
            // For example, write 5 and read 4090 give (5+4096-4090)%4096 = 11. Equal pointers give
            // 0 unless the ring was overrun, in which case the full 4096 is reported.
            return catchUpWithReadPointer ? BUFFER_SIZE :
                    (read_buffer_write_pointer + BUFFER_SIZE - read_buffer_read_pointer) % BUFFER_SIZE;
        }
    }

    /**
     * Copies at most size bytes from start_pointer, stopping at the write pointer unless the ring
     * was overrun, and returns only what was copied. For example, start 4094, write 3 and size 10
     * copy indices 4094, 4095, 0, 1, 2 and return 5 bytes. With moveReadPointer, the read pointer
     * then becomes 3.
     */
    private byte[] copyFromRing(int start_pointer, int size, boolean moveReadPointer) {
        synchronized (lockAccessRingBuffer) {
            byte[] data = new byte[size];
            int i;

            for (i = 0; i < data.length; i++) {
                int index = (start_pointer + i) % BUFFER_SIZE;
                if (!catchUpWithReadPointer && index == read_buffer_write_pointer) {
                    break;
                } else {
                    data[i] = bufferRing[index];
                }
            }

            if (moveReadPointer) {
                read_buffer_read_pointer = (read_buffer_read_pointer + i) % BUFFER_SIZE;
                // Any consuming read clears the overrun state, even one that returns fewer bytes.
                catchUpWithReadPointer = false;
            }

            return Arrays.copyOfRange(data, 0, i);
        }
    }

    private void updateMonitoringState(boolean state) {
        Logging.i(TAG, getClientAddress(), "Update monitoring state: " + state);
        onMonitoring = state;
    }

    @Override
    public void onStateChanged(OnlineState onlineState) {
        PrinterStatus printerStatus = getCurrentPrinterStatus();

        switch (onlineState) {
            case ESTABLISHED:
                if (printerStatus.getErrOffline()) {
                    Logging.i(TAG, getClientAddress(), "Online status changed: " + onlineState);
                    updateStatus(PrinterStatus.parsePrinterStatus(printerStatus, true));
                }
                break;
            case TIMEOUT:
            case LOST:
                // Any TIMEOUT or LOST clears the reset flag, which a successful reset() leaves
                // set.
                setResetFlag(false);

                if (!printerStatus.getErrOffline()) {
                    Logging.i(TAG, getClientAddress(), "Online status changed: " + onlineState);
                    if (onlineState == OnlineState.LOST) {
                        updateStatus(PrinterStatus.parsePrinterStatus(printerStatus, false));
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Logging.e(TAG, getClientAddress(), ie.getMessage());
                }

                // After one 1 s pause, retries back to back and blocks the calling thread until
                // reconnect() succeeds or close() sets closeCalled.
                boolean reconnectionResult = reconnect();
                // reconnect
                while (!reconnectionResult && !closeCalled) {
                    reconnectionResult = reconnect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void reset() throws IOException, TimeoutException {
        // Enable isReset.
        super.startReset(responseTimeout);

        try {
            // Reset connection to printer.
            controller.reset();
        } catch (IOException e) {
            // Disable isReset.
            super.cancelReset();

            Logging.e(TAG, getClientAddress(), "Failed to send reset command! " + e);
            throw new IOException("Failed to send reset command! " + e);
        } catch (TimeoutException e) {
            // Disable isReset.
            super.cancelReset();

            Logging.e(TAG, getClientAddress(), "Failed to receive reset response! " + e);
            throw new TimeoutException("Failed to receive reset response! " + e);
        } finally {
            clearRingBuffer();
        }
    }

    @Override
    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Passed to controller.setResponseTimeout by reset(); 10000 until setResponseTimeout changes
     * it.
     */
    private int responseTimeout = 10000;

    private void clearRingBuffer() {
        synchronized (lockAccessRingBuffer) {
            read_buffer_read_pointer = 0;
            read_buffer_write_pointer = 0;
            catchUpWithReadPointer = false;
            Arrays.fill(bufferRing, (byte) 0);
        }
    }

    public boolean reconnect() {
        return controller.reconnect();
    }

    @Override
    public void close() throws IOException, InterruptedException {
        Logging.i(TAG, getClientAddress(), "Close connection and quit receiving thread.");

        closeCalled = true;
        updateMonitoringState(false);
        receivingAndMonitoringThread.join(1000 * 3);

        controller.close();

        clearWriteBuffer();
    }
}
