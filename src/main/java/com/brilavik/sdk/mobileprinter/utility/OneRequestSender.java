/*
 * Sends one request over a fresh TCP connection and optionally collects the reply, closing the
 * socket before returning. A connect timeout of 3 seconds always applies. A positive timeout both
 * sets the read timeout and bounds the wall-clock time spent collecting bytes. byteArrayCombiner
 * is a separate helper that concatenates two arrays.
 */
package com.brilavik.sdk.mobileprinter.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class OneRequestSender {
    private static final int CONNECT_TIMEOUT = 3 * 1000;
    private static final String TAG = OneRequestSender.class.getSimpleName();

    /**
     * Returns null when timeout <= 0, in which case the request is written and nothing is read. It
     * returns an empty array when no bytes arrive before the peer closes. A read timeout surfaces
     * as SocketTimeoutException, which is an IOException.
     */
    public static byte[] sendOneRequest(String ip,
                                        int port,
                                        byte[] request,
                                        int expectedSize,
                                        int timeout) throws IOException {
        byte[] response;

        // When expectedSize <= 0, a 256-byte buffer is used and only the single first read below
        // is made.
        int bufSize = 256;
        if (expectedSize > 0) {
            bufSize = expectedSize;
        }
        byte[] buffer = new byte[bufSize];
        response = new byte[0];

        Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            Logging.d(TAG, ip, "Open one request connection.");
            socket = new Socket();
            // connect timeout is 3s.
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            outputStream = socket.getOutputStream();
            outputStream.write(request);
            if (timeout <= 0) {
                // no response
                return null;
            }
            long startTime = System.currentTimeMillis();
            inputStream = socket.getInputStream();
            // This first read blocks until data arrives, the read timeout expires, or the peer
            // closes. A return of -1 skips the loop and leaves response empty.
            int offset = inputStream.read(buffer);
            // Keeps reading until expectedSize bytes are collected, the peer closes, or timeout
            // milliseconds have passed since the first read.
            while (offset >= 0 && offset < expectedSize && (System.currentTimeMillis() - startTime < timeout)) {
                int receivedSize = inputStream.read(buffer, offset, buffer.length - offset);
                if (receivedSize < 0) {
                    // connection closed by the peer
                    break;
                }
                offset += receivedSize;
            }
            if (offset > 0) {
                response = Arrays.copyOfRange(buffer, 0, offset);
                StringBuilder res = new StringBuilder();
                for (byte b: response){
                    res.append(String.format("%02x ", b));
                }
                Logging.d(TAG, ip, "Response: " + res.toString());
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (socket != null) {
                Logging.d(TAG, ip, "Close one request connection.");
                socket.close();
            }
        }

        return response;
    }

    /**
     * Returns byteArray1 followed by byteArray2; for example, [1,2] and [3] give [1,2,3]. A null
     * argument throws NullPointerException when .length is read.
     */
    public static byte[] byteArrayCombiner(byte[] byteArray1, byte[] byteArray2) {
        byte mergedByteArray[] = new byte[byteArray1.length + byteArray2.length];

        for (int index = 0; index < (byteArray1.length + byteArray2.length); index++)
            mergedByteArray[index] =(index < byteArray1.length) ? byteArray1[index] : byteArray2[index - byteArray1.length];

        return mergedByteArray;
    }

}
