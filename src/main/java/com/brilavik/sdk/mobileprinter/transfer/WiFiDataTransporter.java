/*
 * Serves TCP/IP printers on top of TimeoutBasedTransporter, passing the socket keeping time
 * through unchanged. It adds a check of whether the printer's host answers within one second.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Transporter for a printer connected over TCP/IP.
 */
public class WiFiDataTransporter extends TimeoutBasedTransporter {
    public static final String TAG = WiFiDataTransporter.class.getSimpleName();

    /**
     * Milliseconds passed to isReachable.
     */
    private static final int ECHO_TIMEOUT = 1000;

    public WiFiDataTransporter(Controller controller, int socketKeepingTime) {
        super(controller, socketKeepingTime);
    }

    @Override
    public PrinterInterface getPrinterInterface() {
        return PrinterInterface.PRN_IF_TCP;
    }

    /**
     * @return true if the printer's host answers an echo request within one second
     */
    public boolean icmpEcho() {
        try {
            // getByName resolves the client address, and isReachable may use an ICMP echo or a TCP
            // connection depending on privileges, so false means only that no answer came within
            // ECHO_TIMEOUT.
            return InetAddress.getByName(getClientAddress()).isReachable(ECHO_TIMEOUT);
        } catch (IOException e) {
            Logging.w(TAG, getClientAddress(), "Echo request failed: " + e);
            return false;
        }
    }
}
