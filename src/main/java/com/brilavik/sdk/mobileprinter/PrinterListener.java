package com.brilavik.sdk.mobileprinter;

import java.util.EventListener;

/**
 * The listener interface for receiving MobilePrinter event. The class that is interested in processing
 * the MobilePrinter event implements this interface.
 */
public interface PrinterListener extends EventListener {

    /**
     * Finished Discovery
     */
    int EVENT_FINISHED_DISCOVERY = 0;

    /**
     * Cancelled Discovery
     */
    int EVENT_CANCELLED_DISCOVERY = 1;

    /**
     * Invoked when a Discovery event occurs. If the Discovery is cancelled,
     * {@link #EVENT_CANCELLED_DISCOVERY} is passed to event parameter.
     *
     * @param event
     *        {@link #EVENT_FINISHED_DISCOVERY} or {@link #EVENT_CANCELLED_DISCOVERY}
     */
    void onDiscoveryFinished(int event);
}
