/*
 * Probes a printer over the network to decide whether it is still online. checkOfflineState first
 * asks the TimeoutBasedTransporter whether its last activity time is still valid and whether it is
 * connected. With both true, it sends a fixed status request to the client address on a configured
 * information port and inspects the reply. A well-formed reply, or one with a different header,
 * leads to ESTABLISHED, and an I/O or argument failure leads to LOST. A stale activity time leads
 * to TIMEOUT and refreshes that time, and a plain disconnect leads to LOST.
 */
package com.brilavik.sdk.mobileprinter.transfer.monitor;

import com.brilavik.sdk.mobileprinter.PrinterStatus;
import com.brilavik.sdk.mobileprinter.transfer.TimeoutBasedTransporter;
import com.brilavik.sdk.mobileprinter.utility.ConfigFileReader;
import com.brilavik.sdk.mobileprinter.utility.Logging;
import com.brilavik.sdk.mobileprinter.utility.OneRequestSender;

import java.io.IOException;

public class WiFiOfflineStateMonitor extends AbstractOfflineStateMonitor {
    public static final String TAG = WiFiOfflineStateMonitor.class.getSimpleName();

    /**
     * Sent unchanged on every probe; its byte 6 is what the reply's byte 6 must echo.
     */
    private final byte[] stateRequest = {
            0x53, 0x49, 0x49, 0x00, 0x00, (byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00
    };

    private final String clientAddress;

    public WiFiOfflineStateMonitor(String clientAddress, OfflineStateListener
            offlineStateListener, TimeoutBasedTransporter transporter) {
        super(offlineStateListener, transporter);
        this.clientAddress = clientAddress;
    }

    @Override
    public void init() {
        // Do nothing
    }

    @Override
    public boolean checkOfflineState() {
        // The cast cannot fail because the constructor accepts only a TimeoutBasedTransporter.
        TimeoutBasedTransporter timeoutBasedTransporter = (TimeoutBasedTransporter) transporter;

        boolean timeout = !timeoutBasedTransporter.checkLastActiveTimeValidity();
        boolean connected = transporter.isConnected();
        if (!timeout && connected) {
            // Check if connected with printer
            try {
                // A non-numeric INFORMATIONPORT value throws NumberFormatException, an
                // IllegalArgumentException, which the catch below turns into LOST.
                int port = Integer.parseInt(ConfigFileReader.get("INFORMATIONPORT", "26100"));
                
                // The probe goes through a one-shot request to the client address and port, not
                // through the transporter's own connection.
                byte[] response = OneRequestSender.sendOneRequest(clientAddress, port, stateRequest, 0, 3000);
                if (response.length < 1) {
                    throw new IOException("Failed to get response! Get no response!");
                }
                // Seven bytes are the minimum because bytes 5 and 6 are read next.
                if (response.length < 7) {
                    throw new IOException("Failed to get response! Response is too short!");
                }
                // Byte 5 must be 0xC1 and byte 6 must match the request's byte 6 before the length
                // field and body are examined.
                if (response[5] == (byte) 0xC1 && response[6] == stateRequest[6]) {
                    // Little-endian 16-bit value from bytes 11 and 12
                    int size = response.length >= 13
                            ? ((int)(response[12] & 0xff)<<8 | response[11] & 0xff) : -1;
                    // Parse printer status
                    if (size < 0 || size > response.length - 13
                            || !PrinterStatus.isPrinterStatus(response, 13, size)) {
                        // Failed to parse ASBInfo
                        StringBuilder raw = new StringBuilder();
                        // Reached when the length field is missing, claims more bytes than follow
                        // the 13-byte header, or the body fails PrinterStatus.isPrinterStatus; for
                        // example bytes 11 and 12 of 0x20 0x00 give size 32, so the reply must be
                        // at least 45 bytes long.
                        for (int i = 0; i < response.length; i++) {
                            raw.append(String.format("%02X ", response[i]));
                        }
                        throw new IOException("Failed to parse ASBInfo! raw: " + raw.toString());
                    }
                } else {
                    // A reply with a different header is only logged here, and control then falls
                    // through to report ESTABLISHED.
                    StringBuilder buffer = new StringBuilder().append("Get state failed, response: ");
                    for (byte b : response) {
                        buffer.append(String.format("%02X ", b));
                    }
                    Logging.e(TAG, clientAddress, buffer.toString());
                }

                offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.ESTABLISHED);
                return true;
            } catch (IOException | IllegalArgumentException e) {
                Logging.e(TAG, clientAddress, "Unable to send/get state request to client! " + e);
                offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
                return false;
            }
        } else if(timeout) {
            Logging.w(TAG, clientAddress, "Socket is timeout. Try to reconnect.");
            timeoutBasedTransporter.updateLastActiveTime();
            offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.TIMEOUT);
            return false;
        } else {
            // Reached when the activity time is still valid but the transporter reports
            // disconnected.
            Logging.i(TAG, clientAddress, "State is changed to offline!");
            offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
            return false;
        }
    }

    @Override
    public void clean() {
        // Do nothing
    }
}
