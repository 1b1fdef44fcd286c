/*
 * Adds an idle clock to the monitoring transporter. The time of the last successful write, or of a
 * return from offline, is kept. checkLastActiveTimeValidity reports whether less than
 * socketKeepingTime seconds have passed since then. The TCP offline-state monitor created in
 * MonitoringDataTransporter receives this object.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterStatus;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;

public abstract class TimeoutBasedTransporter extends MonitoringDataTransporter {
    public static final String TAG = TimeoutBasedTransporter.class.getSimpleName();

    protected final int socketKeepingTime;
    protected final int socketKeepingTimeMillis;
    protected long lastActiveTime;

    public TimeoutBasedTransporter(Controller controller, int socketKeepingTime) {
        super(controller);
        this.socketKeepingTime = socketKeepingTime;
        // Seconds are converted to milliseconds once, for comparison with currentTimeMillis.
        this.socketKeepingTimeMillis = socketKeepingTime * 1000;

        lastActiveTime = System.currentTimeMillis();
        Logging.i(TAG, getClientAddress(), "Set last active time = " + lastActiveTime);
    }

    public void updateLastActiveTime() {
        lastActiveTime = System.currentTimeMillis();
        Logging.i(TAG, getClientAddress(), "Set last active time = " + lastActiveTime);
    }

    public boolean checkLastActiveTimeValidity() {
        return System.currentTimeMillis() - lastActiveTime < socketKeepingTimeMillis;
    }

    public int getSocketKeepingTime() {
        return socketKeepingTime;
    }

    @Override
    public void onStateChanged(OnlineState onlineState) {
        PrinterStatus printerStatus = getCurrentPrinterStatus();

        // Tested before super.onStateChanged, which replaces an offline status with an online one.
        if (onlineState == OnlineState.ESTABLISHED && printerStatus.getErrOffline()) {
            updateLastActiveTime();
        }

        super.onStateChanged(onlineState);
    }

    @Override
    protected synchronized void _send(int endIndex, int writeTimeout, boolean flush)
            throws IOException, PrinterException {
        super._send(endIndex, writeTimeout, flush);
        // Runs only after a write that did not throw, so failed writes do not count as activity.
        updateLastActiveTime();
    }
}
