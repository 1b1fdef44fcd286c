/*
 * Declares the layer between printer commands and a Controller. It sends byte data with a write
 * timeout on each call, can gather sends into a bulk transfer, and offers ring-buffer reads of
 * incoming bytes by pointer and by size. It also carries a reset flag, the current printer status,
 * one status listener with a callback thread id, a receiving and monitoring thread, and
 * pass-through reset and close.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.CallbackFunctionListener;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.PrinterStatus;
import com.brilavik.sdk.mobileprinter.connection.Controller;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Sends data to a printer through a {@link Controller} and keeps what the printer sends back.
 */
public interface Transporter {

    PrinterInterface getPrinterInterface();

    boolean isConnected();

    boolean isBulkTransfering();

    Controller getController();

    String getClientAddress();

    PrinterModel getPrinterModel();

    Context getContext();

    boolean getSecureValue();

    /**
     * A bulk transfer starts here and is ended by one of the two finish methods below; only
     * finishBulkTransfer takes a write timeout and declares IOException and PrinterException.
     */
    boolean startBulkTransfer(int writeTimeout);

    boolean finishBulkTransfer(int writeTimeout) throws IOException, PrinterException;

    boolean finishBulkTransferWithoutSending();

    void send(byte[] data, int writeTimeout, boolean endOfACommand, boolean flush)
            throws IOException, PrinterException;

    void setResetFlag(boolean onReset);

    boolean getResetFlag();

    PrinterStatus getCurrentPrinterStatus();

    long getCallbackThreadId();

    void registerStatusUpdateListener(CallbackFunctionListener listener) throws NullPointerException;

    void unregisterStatusUpdateListener();

    void startReceivingAndMonitoringThread();

    boolean isMonitoring();

    int getWritePointerLocation();

    byte[] copyFromRing(int startPointer, int size);

    byte[] copyFromRingAndUpdatePointer(int size);

    int getReadSize();

    void setResponseTimeout(int responseTimeout);

    void reset() throws IOException, TimeoutException;

    void close() throws IOException, InterruptedException;
}
