/*
 * Redirects Robolectric's Bluetooth device and USB connection to the StandInPrinter held in the
 * static printer field. Creating an RFCOMM socket logs whether it was secure and attaches the
 * printer to the socket's streams. Claiming a USB interface builds two pipes and attaches the
 * printer to their far ends; bulkTransfer then writes OUT data into one pipe and polls the other
 * for IN data. All static fields are shared across tests and must be reset before each one, as
 * BluetoothUsbTest does in setUp.
 */
package com.brilavik.sdk.mobileprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import printer.StandInPrinter;

/**
 * Plays the Android Bluetooth and USB services: RFCOMM sockets and USB bulk transfers reach the
 * stand-in printer set in {@link #printer}.
 */
public class PrinterLink {

    /**
     * Each test sets this before opening; rfcomm and claimInterface read it when they attach, so
     * it must not be null at that point.
     */
    public static StandInPrinter printer;
    /** For each RFCOMM socket opened, whether it was the secure kind. */
    public static final List<Boolean> secureSockets = new ArrayList<>();
    /** While set, every USB transfer to the printer fails, as it does for a detached device. */
    public static boolean usbDetached;

    /** The printer as the USB service lists it: interface 0 with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbDevice() {
        // bulkTransfer tells the two endpoints apart only by direction, which the address bit 0x80
        // sets: 0x81 is IN and 0x02 is OUT.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The serial comes through the reader stub, so getSerial returns StandInPrinter.SERIAL
        // whatever package asks for it.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0619, 0x0129, 0, 0, 0, null, StandInPrinter.NAME,
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return StandInPrinter.SERIAL;
                    }
                });
    }

    @Implements(BluetoothDevice.class)
    public static class ShadowPrinterDevice extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice device;

        private BluetoothSocket rfcomm(boolean secure) {
            // The log entry is added first, so the order in secureSockets follows the order in
            // which sockets were created; the socket itself comes from ShadowBluetoothSocket's
            // static create, called by reflection.
            secureSockets.add(secure);
            BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ClassParameter.from(BluetoothDevice.class, device));
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // attach takes where the app's writes arrive and where replies go: the sink collects
            // what the code under test writes, and the feeder supplies what it reads.
            printer.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }

        /**
         * The secure and insecure factories share rfcomm and differ only in the flag; the UUID is
         * not used.
         */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return rfcomm(true);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return rfcomm(false);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterUsbConnection {
        /**
         * Both pipes are created in claimInterface; bulkTransfer needs that to have run first,
         * while close checks for null.
         */
        private PipedOutputStream toPrinter;
        private PipedInputStream fromPrinter;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) throws IOException {
            toPrinter = new PipedOutputStream();
            // Each direction has a 4096-byte pipe buffer, and a writer that fills it waits until
            // the other side reads.
            fromPrinter = new PipedInputStream(4096);
            // The printer reads from the input end of toPrinter and writes into a stream piped to
            // fromPrinter, matching the argument order of the socket case.
            printer.attach(new PipedInputStream(toPrinter, 4096), new PipedOutputStream(fromPrinter));
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // Only OUT transfers fail while detached; IN transfers keep polling as usual.
                    if (usbDetached) {
                        return -1;
                    }
                    toPrinter.write(buffer, 0, length);
                    // Flushing wakes a reader on the printer side that is waiting on the pipe.
                    toPrinter.flush();
                    return length;
                }
                // IN transfers poll every 10 ms until data arrives or timeout ms pass; with a
                // timeout of 0 the loop never runs and only data already waiting is returned.
                long end = System.currentTimeMillis() + timeout;
                while (fromPrinter.available() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                // Returns up to length bytes, or -1 when nothing arrived, the same value a failed
                // transfer gives.
                return fromPrinter.available() == 0 ? -1 : fromPrinter.read(buffer, 0, length);
            } catch (IOException | InterruptedException e) {
                // A pipe IOException or an interrupt during the wait is turned into -1.
                return -1;
            }
        }

        @Implementation
        protected void close() throws IOException {
            // Only the OUT pipe is closed, and only if claimInterface created it; closing it makes
            // reads on the printer's side reach end of stream.
            if (toPrinter != null) {
                toPrinter.close();
            }
        }
    }
}
