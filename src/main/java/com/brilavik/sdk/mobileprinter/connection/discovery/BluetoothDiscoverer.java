package com.brilavik.sdk.mobileprinter.connection.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilavik.sdk.mobileprinter.DiscoveredPrinter;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterListener;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Bluetooth discovery module. Uses {@link android.bluetooth.BluetoothAdapter#startDiscovery()} to find printers.
 * </p>
 * <p>
 * Every found Bluetooth device whose class matches 0x40680, which stands for <i>Rendering service,
 * Imaging: Printer</i>, is listed as a printer.
 * </p>
 */
public class BluetoothDiscoverer implements Discoverer {

    /**
     * Tag for logging.
     */
    public static final String TAG = BluetoothDiscoverer.class.getSimpleName();

    /**
     * Device class for Bluetooth printer.
     */
    private static final int BLUETOOTH_BASEBAND_PRINTER = 0x40680;

    // Private parameters
    /**
     * Model of designated printer.
     * @see PrinterModel
     */
    private final PrinterModel printerModel;

    /**
     * Context to retrieve device information.
     */
    private final Context context;

    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Discover status.
     */
    private boolean isDiscovering = false;

    private final PrinterListener printerListener;

    private final Set<DiscoveredPrinter> discoveredPrinterList;

    /**
     * BroadcastReceiver to receive Bluetooth discovery result.
     */
    private final BroadcastReceiver findBtDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Discovery has found a device. Get the BluetoothDevice
            // object and its info from the Intent.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

                Logging.i(TAG, "", "Found device: " + device.getName() + "(" + device.getAddress() + ")");
                // Both extras must be present; a found device without a device class is never
                // listed.
                if (device != null && bluetoothClass != null) {
                    // Check whether the device is what we are looking for.
                    if ((bluetoothClass.hashCode() & BLUETOOTH_BASEBAND_PRINTER) == BLUETOOTH_BASEBAND_PRINTER) {
                        Logging.i(TAG, "", "Device is what we are looking for. Add to list.");
                        // Listed only when every bit of BLUETOOTH_BASEBAND_PRINTER is set in the
                        // class value, so a value with extra bits set still matches.
                        DiscoveredPrinter printer =
                                new DiscoveredPrinter(device.getName(), PrinterInterface.PRN_IF_BT, device
                                        .getAddress(), null, null);
                        // Repeated ACTION_FOUND events for one device collapse only as far as
                        // DiscoveredPrinter equality treats them as equal.
                        discoveredPrinterList.add(printer);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The finish of a run cancelled by a restart can arrive after the new run has
                // started; it is ignored while the adapter is still discovering.
                if (bluetoothAdapter.isDiscovering()) {
                    return;
                }
                // Cleared by cancelDiscovery, so a finish that follows a cancel is not reported a
                // second time; 0 means a normal finish.
                if (isDiscovering) {
                    // Finish
                    isDiscovering = false;
                    if (printerListener != null)
                        printerListener.onDiscoveryFinished(0);
                }
                Logging.i(TAG, "", "Unregister bluetooth scanning broadcast receiver.");
                try {
                    // Unregistering here ends the run. The catch covers a receiver that
                    // cancelDiscovery has already unregistered.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Logging.w(TAG, "", "Ignore: " + e);
                }
            }
        }
    };

    /**
     * Creator of BluetoothDiscoverer.
     * @param printerModel model of designated printer.
     * @param printerListener listener from users.
     */
    public BluetoothDiscoverer(PrinterModel printerModel, PrinterListener printerListener, Context context) {
        this.printerModel = printerModel;
        this.context = context;
        // A null listener is allowed; every callback checks for it first.
        if (printerListener != null) {
            this.printerListener = printerListener;
        } else {
            this.printerListener = null;
        }
        // Null on a device without Bluetooth support; the methods below call it without a check.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created once and never cleared, so printers from earlier runs stay in the set.
        discoveredPrinterList = new HashSet<DiscoveredPrinter>();
    }

    @Override
    public void startDiscovery() {
        Logging.i(TAG, "", "Start bluetooth discovery. Register bluetooth device broadcast receiver.");
        // Check if it was still processed
        if (bluetoothAdapter.isDiscovering()) {
            Logging.w(TAG, "", "Bluetooth discovery is running. Stop it and restart.");
            // This also reports onDiscoveryFinished(1), so a restart first tells the listener that
            // the previous run was cancelled.
            cancelDiscovery();
        }

        // Broadcast receiver register
        isDiscovering = true;
        // The flag is set before registering so the finish broadcast of this run is reported. One
        // unregisterReceiver call removes both registrations.
        context.registerReceiver(findBtDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(findBtDeviceReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Start bluetooth device discovery process. When the adapter refuses, for example because
        // Bluetooth is off, the run ends at once as cancelled.
        if (!bluetoothAdapter.startDiscovery()) {
            cancelDiscovery();
        }
    }

    @Override
    public void cancelDiscovery() {
        Logging.i(TAG, "", "Cancel bluetooth discovery. Unregister broadcast receiver.");
        // Cleared first so a finish broadcast caused by the cancel does not report 0 as well.
        isDiscovering = false;

        bluetoothAdapter.cancelDiscovery();

        try {
            context.unregisterReceiver(findBtDeviceReceiver);
        } catch (IllegalArgumentException e) {
            Logging.w(TAG, "", "Ignore: " + e.getMessage());
        }
        // Reported as 1 even when no discovery was running.
        if (printerListener != null)
            printerListener.onDiscoveryFinished(1);
    }

    @Override
    public boolean isDiscovering() {
        return isDiscovering;
    }

    @Override
    public Set<DiscoveredPrinter> getDiscoveredPrinter() {
        // The live set, which the receiver adds to on the main thread.
        return discoveredPrinterList;
    }
}
