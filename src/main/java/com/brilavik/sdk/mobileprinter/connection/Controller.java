/*
 * Declares the operations on one open printer connection: raw byte reads and writes, write and
 * response timeouts in milliseconds, a reset flag, reset, reconnect and close. It also exposes the
 * context, printer model, address and secure setting the connection belongs to. Reads may throw
 * IOException or NullPointerException, and writes IOException or PrinterException.
 */
package com.brilavik.sdk.mobileprinter.connection;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Reads from and writes to one printer connection.
 */
public interface Controller {

    Context getContext();

    PrinterModel getPrinterModel();

    void setResetFlag(boolean resetFlag);

    void setWriteTimeout(int timeoutMillis);

    void setResponseTimeout(int timeoutMillis);

    boolean isConnected();

    String getAddress();

    boolean getSecureValue();

    int read(byte[] buffer) throws IOException, NullPointerException;

    void write(byte[] data) throws IOException, PrinterException;

    void write(byte[] data, boolean stopIfResetting) throws IOException, PrinterException;

    void reset() throws IOException, TimeoutException;

    boolean reconnect();

    void close() throws IOException;
}
