package com.brilavik.sdk.mobileprinter.connection;

import java.io.IOException;

/**
 * Opens a connection to a printer.
 */
public interface Connector {

    Controller connect() throws IOException, InterruptedException;
}
