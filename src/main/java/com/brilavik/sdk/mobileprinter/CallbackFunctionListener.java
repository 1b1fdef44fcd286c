package com.brilavik.sdk.mobileprinter;

import java.util.EventListener;

/**
 * The listener interface for receiving printer status updates, registered with
 * {@link PrinterManager#startCallbackFunction(CallbackFunctionListener)}. It is called on the main
 * thread.
 */
public interface CallbackFunctionListener extends EventListener {

    /**
     * Invoked when the printer status changes.
     *
     * @param printerStatus the new status
     */
    void onStatusChanged(PrinterStatus printerStatus);
}
