package com.brilavik.sdk.mobileprinter.transfer.monitor;

/**
 * Watches whether the printer is still reachable.
 */
public interface OfflineStateMonitor {

    void init();

    /**
     * @return true while the printer can be read from
     */
    boolean checkOfflineState();

    void clean();
}
