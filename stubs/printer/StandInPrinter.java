package printer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the MP-A40 receipt printer, not the device itself. It speaks the printer's side
 * of the SDK's protocol on 127.0.0.1: a data port that keeps every byte it receives and answers
 * the status, close and information queries, and an information port that answers the status and
 * reset requests over TCP and the discovery request over UDP. Its byte handling runs over any pair
 * of streams, so Bluetooth and USB connections can reach it too.
 */
public class StandInPrinter implements Closeable {

    public static final String NAME = "MP-A40";
    public static final String MAC = "0011223344A4";
    public static final String SERIAL = "A400000001";

    private static final byte[] SII_HEADER = {0x53, 0x49, 0x49, 0x00, 0x00};

    /** Automatic status block: byte 0 is 0xC_, bytes 1 to 7 are 0xD_; battery level 3. */
    private final byte[] status = {(byte) 0xC0, (byte) 0xD0, (byte) 0xD0, (byte) 0xD0,
            (byte) 0xD0, (byte) 0xD3, (byte) 0xD0, (byte) 0xD0};
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<OutputStream> sessions = new CopyOnWriteArrayList<>();
    private final ServerSocket dataServer;
    private ServerSocket infoServer;
    private DatagramSocket discoverySocket;

    /**
     * Starts listening on 127.0.0.1. A port of 0 takes a free one; the information port serves
     * TCP and UDP on the same number.
     */
    public StandInPrinter(int dataPort, int infoPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        dataServer = new ServerSocket(dataPort, 50, loopback);
        while (infoServer == null) {
            discoverySocket = new DatagramSocket(new InetSocketAddress(loopback, infoPort));
            try {
                infoServer = new ServerSocket(discoverySocket.getLocalPort(), 50, loopback);
            } catch (BindException e) {
                // The free UDP port's number is taken for TCP: try another, unless it was asked for.
                discoverySocket.close();
                if (infoPort != 0) {
                    throw e;
                }
            }
        }
        daemon(() -> {
            while (!dataServer.isClosed()) {
                Socket socket = dataServer.accept();
                attach(socket.getInputStream(), socket.getOutputStream());
            }
        });
        daemon(() -> {
            while (!infoServer.isClosed()) {
                try (Socket socket = infoServer.accept()) {
                    answerInformationPort(socket);
                } catch (IOException e) {
                    // A broken request ends only its own connection.
                }
            }
        });
        daemon(() -> {
            while (!discoverySocket.isClosed()) {
                answerDiscovery();
            }
        });
    }

    public int getDataPort() {
        return dataServer.getLocalPort();
    }

    public int getInformationPort() {
        return infoServer.getLocalPort();
    }

    /** @return every byte received on data connections so far */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void setCoverOpen(boolean open) {
        setStatusBit(1, 0x08, open);
    }

    public void setOutOfPaper(boolean out) {
        setStatusBit(1, 0x01, out);
    }

    /** Changes the status and sends the new status block on every open connection. */
    private void setStatusBit(int index, int bit, boolean on) {
        synchronized (status) {
            status[index] = (byte) (on ? status[index] | bit : status[index] & ~bit);
        }
        for (OutputStream out : sessions) {
            try {
                send(out, statusBlock());
            } catch (IOException e) {
                sessions.remove(out);
            }
        }
    }

    private byte[] statusBlock() {
        synchronized (status) {
            return status.clone();
        }
    }

    /** Serves a connection's pair of streams on a thread of its own, until in ends. */
    public void attach(InputStream in, OutputStream out) {
        daemon(() -> serve(in, out));
    }

    /**
     * Reads printer commands from in until it ends, keeps them, and writes the answers to out.
     */
    private void serve(InputStream in, OutputStream out) throws IOException {
        sessions.add(out);
        byte[] tail = new byte[5];
        in = new BufferedInputStream(in);
        try {
            int b;
            while ((b = in.read()) >= 0) {
                synchronized (received) {
                    received.write(b);
                }
                System.arraycopy(tail, 1, tail, 0, 4);
                tail[4] = (byte) b;
                byte[] answer = answer(tail);
                if (answer != null) {
                    send(out, answer);
                }
            }
        } finally {
            sessions.remove(out);
        }
    }

    /** @return the answer to the command that ends with the last bytes received, if any */
    private byte[] answer(byte[] t) {
        if (t[2] == 0x1D && t[3] == 'a') {          // GS a n: status request
            return statusBlock();
        } else if (t[2] == 0x12 && t[3] == 'q') {   // DC2 q n: processing response n
            return new byte[]{t[4]};
        } else if (t[2] == 0x1D && t[3] == 'I') {   // GS I n: printer ID
            switch (t[4]) {
                case 0x01: return number(0x40);
                case 0x02: return number(0x02);
                case 0x03: return number(0x0100);
                case 0x41: return string("1.00");
                case 0x42: return string("Stand-in");
                case 0x43: return string(NAME);
                case 0x61: return string("1.00");
                default: return number(0xA5A5);
            }
        } else if (t[2] == 0x12 && t[3] == '*') {   // DC2 * n: remaining user memory
            return number(t[4] == '2' ? 65536 : 131072);
        } else if (t[2] == 0x12 && t[3] == 'l' && t[4] == 0) {  // DC2 l 0: function settings
            return number(0x01);
        } else if (t[0] == 0x1B && t[1] == 'y' && t[3] == (byte) 0xFF) {  // ESC y m FF k: fonts
            return t[4] == 0x03 ? number(0x1234 + t[2]) : string(t[4] == 0x06 ? "FONT" + (24 - 8 * t[2]) : "USA");
        } else if (t[0] == 0x1C && t[1] == 'I' && t[2] == 0 && t[3] == 0) {  // FS I 0 0 k: flash font
            return t[4] < 3 ? string(new String[]{"EN", "STANDARD", "STAND-IN"}[t[4]]) : number(t[4] == 4 ? 4096 : 0x5A5A);
        }
        return null;
    }

    /** A number as 0E, then each byte low nibble first as E_ F_, little-endian, then 00. */
    private static byte[] number(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0E);
        do {
            out.write(0xE0 | (value & 0x0F));
            out.write(0xF0 | ((value >> 4) & 0x0F));
            value >>>= 8;
        } while (value != 0);
        out.write(0x00);
        return out.toByteArray();
    }

    /** A string as 02, its ASCII bytes, then 00. */
    private static byte[] string(String value) {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[text.length + 2];
        answer[0] = 0x02;
        System.arraycopy(text, 0, answer, 1, text.length);
        return answer;
    }

    /** One TCP request of 13 bytes: C0 00 asks for the status, C0 40 resets. */
    private void answerInformationPort(Socket socket) throws IOException {
        byte[] request = socket.getInputStream().readNBytes(13);
        if (request.length < 13 || !isRequest(request, (byte) 0xC0)) {
            return;
        }
        byte[] header = request.clone();
        header[5] = (byte) 0xC1;
        if (request[6] == 0x00) {
            byte[] reply = Arrays.copyOf(header, 13 + 8);
            reply[11] = 8;
            reply[12] = 0;
            System.arraycopy(statusBlock(), 0, reply, 13, 8);
            send(socket.getOutputStream(), reply);
        } else if (request[6] == 0x40) {
            send(socket.getOutputStream(), header);
        }
    }

    /** Answers a UDP discovery request (C0 88) to its sender with the printer's identity. */
    private void answerDiscovery() throws IOException {
        byte[] buffer = new byte[128];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        discoverySocket.receive(packet);
        if (packet.getLength() < 13 || !isRequest(buffer, (byte) 0xC0) || buffer[6] != (byte) 0x88) {
            return;
        }
        byte[] reply = new byte[128];
        System.arraycopy(buffer, 0, reply, 0, 13);
        reply[5] = (byte) 0xC1;
        put(reply, 29, MAC);
        put(reply, 41, "127.0.0.1");
        put(reply, 57, NAME);
        put(reply, 97, SERIAL);
        discoverySocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
    }

    private static boolean isRequest(byte[] data, byte kind) {
        return Arrays.equals(Arrays.copyOf(data, 5), SII_HEADER) && data[5] == kind;
    }

    private static void put(byte[] target, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // The socket was closed: this loop ends.
            }
        }, "stand-in printer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        dataServer.close();
        infoServer.close();
        discoverySocket.close();
    }
}
