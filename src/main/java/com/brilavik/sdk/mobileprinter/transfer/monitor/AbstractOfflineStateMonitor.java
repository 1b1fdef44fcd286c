/*
 * Holds what every offline-state monitor shares: the listener that receives OnlineState reports,
 * the transporter of the watched connection, and a cached connected flag that subclasses read in
 * their checks.
 */
package com.brilavik.sdk.mobileprinter.transfer.monitor;

import com.brilavik.sdk.mobileprinter.transfer.Transporter;
import com.brilavik.sdk.mobileprinter.utility.Logging;

/**
 * Abstract base class for network state monitor.
 */
public abstract class AbstractOfflineStateMonitor implements OfflineStateMonitor {

    private final static String TAG = AbstractOfflineStateMonitor.class.getSimpleName();

    protected final OfflineStateListener offlineStateListener;

    protected final Transporter transporter;

    /**
     * Starts false until a subclass sets it, so a check made before any update sees the device as
     * disconnected.
     */
    protected boolean deviceConnected;

    public AbstractOfflineStateMonitor(OfflineStateListener listener, Transporter transport) {
        this.offlineStateListener = listener;
        this.transporter = transport;
    }

    /**
     * Logs each update before storing it, giving one place that records every flag change.
     */
    protected void notifyOnlineStateChanged(boolean deviceConnected) {
        Logging.i(TAG, "", "Set deviceConnected = " + deviceConnected);
        this.deviceConnected = deviceConnected;
    }
}
