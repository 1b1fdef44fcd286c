package com.brilavik.sdk.mobileprinter.transfer.monitor;

/**
 * Receives the online state found by an {@link OfflineStateMonitor}.
 */
public interface OfflineStateListener {

    enum OnlineState {
        ESTABLISHED,
        TIMEOUT,
        LOST
    }

    void onStateChanged(OnlineState onlineState);
}
