package com.brilavik.sdk.mobileprinter.sample;

import static com.brilavik.sdk.mobileprinter.PrinterManagerTcpTest.await;
import static com.brilavik.sdk.mobileprinter.sample.MainActivityTest.click;
import static com.brilavik.sdk.mobileprinter.sample.MainActivityTest.dialog;
import static com.brilavik.sdk.mobileprinter.sample.MainActivityTest.expectPrinted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.brilavik.sdk.mobileprinter.PrinterLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import printer.StandInPrinter;

/**
 * The app's jobs over Bluetooth and USB, with Robolectric's Android services and the stand-in
 * printer on the other end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterLink.ShadowPrinterDevice.class, PrinterLink.ShadowPrinterUsbConnection.class})
public class BluetoothUsbAppTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        PrinterLink.printer = new StandInPrinter(0, 0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        PrinterLink.printer.close();
    }

    private void printSampleReceipt() throws InterruptedException {
        click(activity.findViewById(android.R.id.content), "Standard Mode Sample");
        expectPrinted(activity);
        String received = new String(PrinterLink.printer.received(), StandardCharsets.ISO_8859_1);
        assertTrue(received.contains("Thank you and see you again!\n"));
        assertTrue(received.contains("\u001dkA\u000b12345678905"));
    }

    @Test
    public void sampleReceiptOverBluetooth() throws Exception {
        activity.findViewById(R.id.rb_interface_bt).performClick();
        ((EditText) activity.findViewById(R.id.et_address)).setText(ADDRESS);
        printSampleReceipt();
    }

    @Test
    public void sampleReceiptOverUsb() throws Exception {
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(PrinterLink.usbDevice(), true);
        activity.findViewById(R.id.rb_interface_usb).performClick();
        printSampleReceipt();
    }

    private Intent found(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(deviceClass));
    }

    @Test
    public void listWithBluetoothFindsOnlyPrinters() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.btn_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Google Play services would answer the location check here.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        await(adapter::isDiscovering);
        activity.sendBroadcast(found(ADDRESS, StandInPrinter.NAME, 0x040680));
        activity.sendBroadcast(found("00:11:22:33:44:66", "Headset", 0x240404));
        ListView list = dialog(activity, "Scan").findViewById(R.id.address_list);
        // A finish that arrives while the adapter still discovers belongs to an earlier run.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        adapter.cancelDiscovery();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(StandInPrinter.NAME + "\n" + ADDRESS, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(ADDRESS, ((EditText) activity.findViewById(R.id.et_address)).getText().toString());
    }
}
