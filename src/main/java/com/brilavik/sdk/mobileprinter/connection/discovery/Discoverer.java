package com.brilavik.sdk.mobileprinter.connection.discovery;

import com.brilavik.sdk.mobileprinter.DiscoveredPrinter;

import java.io.IOException;
import java.util.Set;

/**
 * Searches for printers in the background. The end of a search is reported through
 * {@link com.brilavik.sdk.mobileprinter.PrinterListener#onDiscoveryFinished(int)}.
 */
public interface Discoverer {

    void startDiscovery() throws IOException;

    void cancelDiscovery();

    boolean isDiscovering();

    Set<DiscoveredPrinter> getDiscoveredPrinter();
}
