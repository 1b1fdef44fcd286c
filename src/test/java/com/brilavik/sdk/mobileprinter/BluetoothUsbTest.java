/*
 * Runs PrinterManager under Robolectric against the printer object that PrinterLink's Bluetooth
 * and USB shadows connect to. setUp gives each test a fresh StandInPrinter, an empty socket log
 * and a USB link that is not detached, and tearDown closes the printer. The helper printOnce opens
 * a link, prints one line, closes, and checks the bytes the printer received. The tests cover
 * secure and insecure Bluetooth, a disconnect broadcast for another device, USB printing, a failed
 * USB transfer while printing, and opening USB without permission.
 */
package com.brilavik.sdk.mobileprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import printer.StandInPrinter;

/**
 * Opening, printing and closing over Bluetooth and USB, with Robolectric's Android services and
 * the stand-in printer on the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterLink.ShadowPrinterDevice.class, PrinterLink.ShadowPrinterUsbConnection.class})
public class BluetoothUsbTest {

    private Context context;
    private PrinterManager manager;

    @Before
    public void setUp() throws Exception {
        // PrinterLink's static state is reset here, so a socket log entry or detach flag left by
        // one test cannot reach the next.
        PrinterLink.printer = new StandInPrinter(0, 0);
        PrinterLink.secureSockets.clear();
        PrinterLink.usbDetached = false;
        context = RuntimeEnvironment.getApplication();
        // The default adapter is switched on through its shadow before PrinterManager is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new PrinterManager(context);
    }

    @After
    public void tearDown() throws Exception {
        PrinterLink.printer.close();
    }

    // Open, print and close run in this order, and received() is read only after close, so the
    // closing bytes the last assertion checks are included; ISO-8859-1 maps each byte to one char.
    private void printOnce(PrinterInterface itf, boolean secure) throws PrinterException {
        manager.open(itf, PrinterModel.PRN_MODEL_MP_A40, "00:11:22:33:44:55", 60, secure);
        manager.printText("over the link\n");
        manager.close();
        String received = new String(PrinterLink.printer.received(), StandardCharsets.ISO_8859_1);
        // The three checks pin the first bytes of the session, the printed text together with the
        // bytes in front of it, and the last bytes.
        assertTrue(received.startsWith("\u001da\u00ff"));
        assertTrue(received.contains("\u001c.over the link\n"));
        assertTrue(received.endsWith("\u0012q\u008a"));
    }

    @Test
    public void bluetoothSecureAndInsecure() throws Exception {
        printOnce(PrinterInterface.PRN_IF_BT, true);
        printOnce(PrinterInterface.PRN_IF_BT, false);
        // Each open makes one RFCOMM socket, logged in order by the shadow, so the secure open and
        // then the insecure open must record exactly true, false.
        assertEquals(Arrays.asList(true, false), PrinterLink.secureSockets);
    }

    @Test
    public void anotherDevicesDisconnectLeavesThePrinterOnline() throws Exception {
        manager.open(PrinterInterface.PRN_IF_BT, PrinterModel.PRN_MODEL_MP_A40, "00:11:22:33:44:55", 60, true);
        // The broadcast names a device whose address differs from the printer's, so it must not
        // mark the printer offline.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // Idling the main looper delivers the queued broadcast to its receivers before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The monitor checks the flag every half second.
        Thread.sleep(1500);
        // After 1500 ms, three half-second check periods, the printer must still not be reported
        // offline.
        assertFalse(manager.getStatus().getErrOffline());
        manager.close();
    }

    @Test
    public void usb() throws Exception {
        // The device is listed with permission granted, so the USB opens that follow can succeed.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PrinterLink.usbDevice(), true);
        printOnce(PrinterInterface.PRN_IF_USB, false);
        manager.open(PrinterInterface.PRN_IF_USB, PrinterModel.PRN_MODEL_MP_A40, "", 60, false);
        // While usbDetached is set every OUT transfer returns -1, so printText must throw
        // PrinterException; the flag is cleared before close so that close runs with working
        // transfers.
        PrinterLink.usbDetached = true;
        assertThrows(PrinterException.class, () -> manager.printText("lost\n"));
        PrinterLink.usbDetached = false;
        manager.close();
    }

    @Test
    public void usbWithoutPermissionFails() throws Exception {
        // The device is listed without permission, and open must throw a PrinterException whose
        // error code is ERR_ACCESS.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PrinterLink.usbDevice(), false);
        assertEquals(ErrorCode.ERR_ACCESS, assertThrows(PrinterException.class,
                () -> manager.open(PrinterInterface.PRN_IF_USB, PrinterModel.PRN_MODEL_MP_A40, "", 60, false)).getErrorCode());
    }
}
