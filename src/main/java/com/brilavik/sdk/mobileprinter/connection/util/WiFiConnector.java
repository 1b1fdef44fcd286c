/*
 * Checks a printer host string, then connects a TCP socket on a separate thread and hands it to a
 * new WiFiController. connect starts ConnectRunnable and polls the controller's isConnected for up
 * to 5000 ms; the runnable calls setupConnection only after socket.connect has succeeded, so the
 * poll turns true once the controller holds a connected socket. WiFiController.reconnect runs the
 * same ConnectRunnable with the address and port it stored from the earlier socket.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.content.Context;
import android.os.Process;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterManager;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class WiFiConnector extends BaseConnector {
    public final String TAG = WiFiConnector.class.getSimpleName();

    /**
     * Only the address is tested by checkValidity; the port is logged and any int passes to the
     * socket code.
     */
    public WiFiConnector(String address, int port, Context context, PrinterModel printerModel)
            throws PrinterException {
        super(context, printerModel);
        if (checkValidity(address, port)) {
            this.address = address;
            this.port = port;
        } else {
            throw new PrinterException(ErrorCode.ERR_PARAM,
                    "Address or port number is invalid!");
        }
    }

    @Override
    public Controller connect() throws IOException, InterruptedException {
        WiFiController controller = new WiFiController(context, printerModel);
        Logging.i(TAG, address, "Start to connect device through wifi: " + address + ":" + port);
        Thread thread = new Thread(new ConnectRunnable(controller, address, port), "connect by wifi");
        thread.start();
        final long TIMEOUT = 5000L; // millisecond
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < TIMEOUT) {
            if (controller.isConnected()) { // Connect successful.
                return controller;
            }
        }

        //Timeout
        throw new IOException("Unable to connect.");
    }

    /**
     * Runs on its own thread and reports success only through controller.setupConnection; failures
     * are logged and never reach the caller of connect.
     */
    public static class ConnectRunnable implements Runnable {

        public static final String SubTAG = ConnectRunnable.class.getSimpleName();
        final WiFiController controller;
        final String address;
        final int port;

        public ConnectRunnable(WiFiController controller, String address, int port) {
            this.controller = controller;
            this.address = address;
            this.port = port;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
            Socket socket = new Socket();
            try {
                Logging.i(SubTAG, address, "Get InetSocketAddress ...");
                // Building InetSocketAddress from a host name resolves it here; an unresolved name
                // makes socket.connect throw an IOException, which the catch below logs.
                InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);
                Logging.i(SubTAG, address, "Start to connect socket ...");
                socket.connect(inetSocketAddress, PrinterManager.CONNECT_TIMEOUT);
                Logging.i(SubTAG, address, "Succeed. set up connection of wifi socket.");
                if (socket.isConnected()) {
                    Logging.i(SubTAG, address, "Connection established successfully.");
                    // setupConnection throws if the controller already holds a socket, and that
                    // IOException is handled by the catch below, which closes this socket.
                    controller.setupConnection(socket);
                } else {
                    Logging.e(SubTAG, address, "Socket is not connected.");
                }
            } catch (IOException e) {
                Logging.e(SubTAG, address, e.toString());
                // The socket of a failed or refused attempt is not kept anywhere.
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean checkValidity(String address, int port) {
        Logging.i(TAG, address, "Check parameter validity:");
        Logging.i(TAG, address, "Address = " + address);
        Logging.i(TAG, address, "Port = " + port);

        if (address == null) {
            Logging.e(TAG, address, "Address is empty!");
            return false;
        } else {
            char[] specialChars = {'.', '_', '/', '-'};
            Set<Character> allowedChars = new HashSet<>();
            // 48, 65 and 97 are the ASCII codes of '0', 'A' and 'a'; each loop adds the
            // consecutive run from there.
            char beginOfAlphanumeric = 48;
            for (int i = 0; i < 10; i++) {
                allowedChars.add((char) (beginOfAlphanumeric + i));
            }
            char beginOfALPHABET_UPPER = 65;
            for (int i = 0; i < 26; i++) {
                allowedChars.add((char) (beginOfALPHABET_UPPER + i));
            }
            char beginOfALPHABET_LOWER = 97;
            for (int i = 0; i < 26; i++) {
                allowedChars.add((char) (beginOfALPHABET_LOWER + i));
            }
            for (char ch : specialChars) {
                allowedChars.add(ch);
            }
            for (char c : address.toCharArray()) {
                if (!allowedChars.contains(c)) {
                    Logging.e(TAG, address, "Invalid character: " + c);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Set once by the constructor after checkValidity and passed to ConnectRunnable by connect.
     */
    private final String address;
    private final int port;
}
