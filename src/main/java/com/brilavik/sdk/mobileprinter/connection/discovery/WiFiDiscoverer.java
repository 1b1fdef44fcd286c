package com.brilavik.sdk.mobileprinter.connection.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilavik.sdk.mobileprinter.DiscoveredPrinter;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterListener;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.utility.ConfigFileReader;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * <p>Discoverer broadcasts a UDP discovery request on the Wi-Fi network and collects the responses of printers.
 * The destination port number can be set by the {@code INFORMATIONPORT} entry of the configuration file.</p>
 */
public class WiFiDiscoverer implements Discoverer {

    /**
     * Tag for logging.
     */
    public static final String TAG = WiFiDiscoverer.class.getSimpleName();

    /**
     * Replaced on every receive call, so it holds at most one packet.
     */
    private Queue<DatagramPacket> responses;

    /** (optional) No address information. */
    private final String NO_ADDRESS = "";
    /** UDP port number for discovery request. */
    private final int INFO_PORT  = 26100;

    /** Buffer size to receive discovery result. */
    private final int RESP_BUFF_SIZE = 128;
    /** Time out for socket receive. */
    private final int SOCKET_RECEIVE_TIMEOUT = 2000;

    /** Message for discovery request. */
    private final byte[] DISCOVERY_REQUEST =
            { 0x53, 0x49, 0x49, 0x00, 0x00, (byte) 0xC0, (byte) 0x88,
                    0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x00};
    /** Header for discovery response. Note that the sixth byte is different from {@link #DISCOVERY_REQUEST}. */
    private final byte[] DISCOVERY_RESPONSE =
            { 0x53, 0x49, 0x49, 0x00, 0x00, (byte) 0xC1, (byte) 0x88,
                    0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x00};
    // Private parameters
    /**
     * Model of designated printer.
     * @see PrinterModel
     */
    private final PrinterModel printerModel;
    /**
     * Context of application.
     */
    private final Context context;
    // parameters
    /**
     * Count of retry.
     */
    private final int retry;

    /**
     * Timeout in seconds. The receiving process will terminate after the timing elapsed.
     */
    private final int timeout;

    private final PrinterListener printerListener;

    private Set<DiscoveredPrinter> discoveredPrinterList;

    /**
     * Flag of cancelled discovery.
     */
    private volatile boolean isCancelled = false;

    /**
     * Discovery status indicator.
     */
    private volatile boolean isDiscovering = false;

    /**
     * Delivers the result on the main thread; arg1 is 0 for a finished run and 1 for a cancelled
     * one.
     */
    private Handler handler;
    private static final int REQUEST_DISCOVERY_RESULT = 1;

    public WiFiDiscoverer(PrinterModel printerModel, PrinterListener printerListener, Context context,
                          int retry, int timeout) {
        this.printerModel = printerModel;
        if (printerListener != null) {
            this.printerListener = printerListener;
        } else {
            this.printerListener = null;
        }
        this.context = context;
        this.retry = retry;
        this.timeout = timeout;
        discoveredPrinterList = new HashSet<DiscoveredPrinter>();
    }

    @Override
    public void startDiscovery() {
        Logging.i(TAG, "", "Start wireless discovery by UDP discovery packet.");

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REQUEST_DISCOVERY_RESULT && printerListener != null) {
                    printerListener.onDiscoveryFinished(msg.arg1);
                }
            }
        };

        // Reset status.
        isDiscovering = true;
        isCancelled = false;

        // Socket work runs off the main thread, where Android rejects network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Compute broadcast address from IP address and subnet mask.
                String broadcast = NO_ADDRESS; // Default address for broadcast.
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo connInfo = wifiManager.getConnectionInfo();
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (connInfo != null && dhcpInfo != null) {
                        int ipAddr = connInfo.getIpAddress();
                        int mask = dhcpInfo.netmask;
                        int outputAddr = ~mask | (ipAddr & mask);
                        broadcast = String.format("%d.%d.%d.%d", outputAddr&0xff,(outputAddr>>8)&0xff,
                                (outputAddr>>16)&0xff,(outputAddr>>24)&0xff);
                    }

                    Logging.i(TAG, "", "Broadcast address: " + broadcast);
                }

                // Get destination port.
                int portNum;
                try {
                    // A non-numeric entry throws NumberFormatException, an
                    // IllegalArgumentException, and falls back to INFO_PORT.
                    portNum = Integer.parseInt(ConfigFileReader.get("INFORMATIONPORT",
                            String.valueOf(INFO_PORT)));
                } catch (IOException | IllegalArgumentException e) {
                    Logging.e(TAG, "", "Failed to read info port information: " + e);
                    Logging.w(TAG, "", "Use default port number " + INFO_PORT + ".");
                    portNum = INFO_PORT;
                }

                // Repeat the process for retry times.
                DatagramSocket socket;
                // When retry is 0 or less, no request is sent and the finish is reported at once
                // with 0.
                for (int i = 0; i < retry; i++) {
                    Logging.i(TAG, "", "Retry " + i);

                    // Prepare for socket.
                    boolean skipFollowingProcedure = false;
                    socket = null;
                    try {
                        // If socket creation fails, only this round is skipped; the next retry
                        // tries again.
                        socket = new DatagramSocket();
                        socket.setBroadcast(true);
                    } catch (IOException | SecurityException e) {
                        Logging.e(TAG, "", "Failed to create DatagramSocket: " + e);
                        skipFollowingProcedure = true;
                    }

                    // Send request for discover printer. Give up the following process when the request
                    // cannot be sent.
                    if (!skipFollowingProcedure &&
                            !sendUDPDiscoveryRequest(socket, broadcast, portNum, DISCOVERY_REQUEST)) {
                        skipFollowingProcedure = true;
                    }

                    // Each round listens for timeout seconds. A receive can start just before the
                    // window ends and block for SOCKET_RECEIVE_TIMEOUT. With timeout 3, a round
                    // lasts about 3 to 5 s.
                    long currentTime = System.currentTimeMillis();
                    // Receive result from printers within given seconds.
                    while (!skipFollowingProcedure && System.currentTimeMillis() - currentTime < timeout*1000) {
                        // Interrupt when the discovery was canceled.
                        if (isCancelled) {
                            Logging.w(TAG, "", "isCancelled flag is set to true. Leave retrying loop.");
                            // Closed here because the return skips the close at the end of the
                            // round.
                            socket.close();
                            isDiscovering = false;
                            if (printerListener != null) {
                                handler.obtainMessage(REQUEST_DISCOVERY_RESULT, 1, 0).sendToTarget();
                            }
                            return;
                        }

                        // Get printer information.
                        if (receiveUDPDiscoveryResponse(socket)) {
                            parseResponsePacket();
                        }
                    }

                    // Release socket port.
                    if (socket != null)
                        socket.close();
                }

                // Reached only after all rounds without a cancel; 0 marks a normal finish.
                isDiscovering = false;
                if (printerListener != null) {
                    handler.obtainMessage(REQUEST_DISCOVERY_RESULT, 0, 0).sendToTarget();
                }
                if (discoveredPrinterList.size() == 0) {
                    Logging.w(TAG, "", "No device found!");
                }
            }
        }, "TCP discovery thread").start();
    }

    @Override
    public void cancelDiscovery() {
        Logging.i(TAG, "", "Cancel wireless discovery. Set isCancelled flag to false.");
        // The flag is polled before each receive, so the thread stops within about
        // SOCKET_RECEIVE_TIMEOUT. The next startDiscovery resets the flag.
        isCancelled = true;
    }

    @Override
    public boolean isDiscovering() {
        return isDiscovering;
    }

    @Override
    public Set<DiscoveredPrinter> getDiscoveredPrinter() {
        return discoveredPrinterList;
    }

    /**
     * Leading zero bytes are skipped and later zero bytes are dropped. For example,
     * {0,0,'A',0,'B'} gives "AB". start+length must not exceed the array length.
     */
    private String bytesToString(byte[] byteString, int start, int length) {
        // Get the start index of string to produce.
        int idx = start;
        while (idx < start+length && byteString[idx] == 0) {
            idx++;
        }

        // Create string object.
        StringBuilder sb = new StringBuilder();
        while (idx < start+length) {
            if (byteString[idx] != 0) {
                sb.append((char)byteString[idx]);
            }
            idx++;
        }
        return sb.toString();
    }

    /**
     * Compares only the first DISCOVERY_RESPONSE.length bytes; the 128-byte buffer always covers
     * them.
     */
    private boolean isDiscoveryResponse(byte[] respPacket) {
        for (int i = 0; i < DISCOVERY_RESPONSE.length; i++) {
            // A packet whose header differs from the response header is not a discovery response.
            if (respPacket[i] != DISCOVERY_RESPONSE[i])
                return false;
        }
        return true;
    }

    /**
     * @param socket a DatagramSocket for sending UDP broadcast request.
     * @param address network address of IPv4.
     * @param port addressed port number for receiving.
     * @return {@code true} if the request has been successfully sent.
     */
    private boolean sendUDPDiscoveryRequest(DatagramSocket socket, String address, int port, byte[] request) {
        // An unresolvable address raises an IOException and yields false, so the round is skipped.
        try {
            // Get the internet address of the specified host.
            InetAddress serverAddr = InetAddress.getByName(address);
            // Initialize the packet.
            DatagramPacket packet = new DatagramPacket(request, request.length, serverAddr, port);
            // Sending packet.
            socket.send(packet);
            return true;
        } catch (IOException | RuntimeException e) {
            Logging.e(TAG, "", "Failed to send packet: "+e);
            return false;
        }
    }

    /**
     * Each call waits for at most one packet and returns true once one arrives.
     */
    private boolean receiveUDPDiscoveryResponse(DatagramSocket socket) {
        // Queue of received packet.
        responses = new LinkedList<DatagramPacket>();

        // Receive message.
        byte[] buff = new byte[RESP_BUFF_SIZE];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        try {
            // Without a timeout, receive would block and isCancelled would never be checked again.
            socket.setSoTimeout(SOCKET_RECEIVE_TIMEOUT);
            socket.receive(packet);
            responses.add(packet);
            Logging.d(TAG, "", "Got something!");
        } catch (SocketTimeoutException e) {
            Logging.d(TAG, "", "No response caught.");
            return false;
        } catch (IOException|IllegalBlockingModeException e) {
            Logging.d(TAG, "", "Failed to receive packet: " + e);
            return false;
        }

        // Check that a packet was received.
        if (responses.size() == 0) {
            Logging.d(TAG, "", "Packets size is 0.");
            return false;
        }

        return true;
    }

    private void parseResponsePacket() {
        // Register discovered printers to the list.
        for (DatagramPacket packet : responses) {
            // This is the whole 128-byte buffer, not just the received length. Because the buffer
            // is new for each receive, fields past a short packet read as empty strings.
            byte[] rsp = packet.getData();
            if (isDiscoveryResponse(rsp)) {
                // Get printer information.
                String deviceName = bytesToString(rsp, DISCOVERY_RESPONSE.length + 32 + 12, 32);
                String ipAddr = bytesToString(rsp, DISCOVERY_RESPONSE.length + 12 + 16, 16);
                String macAddr = bytesToString(rsp, DISCOVERY_RESPONSE.length + 4 + 12, 12);
                try {
                    // Turns 12 characters such as "0011AABBCCDD" into "00:11:AA:BB:CC:DD". Fewer
                    // characters throw before the assignment, so macAddr keeps its raw value.
                    macAddr = macAddr.substring(0, 2) + ":" + macAddr.substring(2, 4) + ":"
                            + macAddr.substring(4, 6) + ":" +macAddr.substring(6, 8) + ":"
                            + macAddr.substring(8, 10) + ":" + macAddr.substring(10,12);
                } catch (IndexOutOfBoundsException e) {
                }
                String serialNo = bytesToString(rsp, DISCOVERY_RESPONSE.length + 84, 10);

                DiscoveredPrinter printer =
                        new DiscoveredPrinter(deviceName, PrinterInterface.PRN_IF_TCP, ipAddr, macAddr, serialNo);

                // False for an equal printer already in the set, so answers repeated across
                // retries are logged once.
                if (discoveredPrinterList.add(printer)) {
                    Logging.i(TAG, "", "Device found: " + ipAddr);
                }
            }
        }
    }
}
