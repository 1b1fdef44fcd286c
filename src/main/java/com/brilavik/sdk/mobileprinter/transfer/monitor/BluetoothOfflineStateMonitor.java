/*
 * Watches the Bluetooth ACL link to the printer and turns it into online or offline reports. init
 * registers a broadcast receiver for ACL connect, disconnect-request and disconnect events and
 * then marks the link as up. After that, the receiver keeps the shared connected flag current for
 * the printer's own address. checkOfflineState reads that flag, reports ESTABLISHED or LOST to the
 * listener and returns true only for ESTABLISHED. clean unregisters the receiver that init
 * registered, so it belongs after init.
 */
package com.brilavik.sdk.mobileprinter.transfer.monitor;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brilavik.sdk.mobileprinter.transfer.Transporter;
import com.brilavik.sdk.mobileprinter.utility.Logging;

/**
 * Offline state monitor that tracks the Bluetooth ACL connection of the printer.
 */
public class BluetoothOfflineStateMonitor extends AbstractOfflineStateMonitor {

    public static final String TAG = BluetoothOfflineStateMonitor.class.getSimpleName();

    /**
     * Compared case-insensitively with the address in each ACL broadcast to pick out the printer's
     * events.
     */
    private final String address;

    private final Context context;

    /**
     * The receiver only updates the cached flag for the printer's own events, so the listener hears
     * of a change at the next checkOfflineState call. A disconnect request is logged but leaves the
     * flag unchanged.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra can be absent, giving null, which the check below treats like another
            // device's event.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events of other devices, such as a headset, leave the printer's flag alone.
            if (device == null || !address.equalsIgnoreCase(device.getAddress())) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Logging.i(TAG, address, "Bluetooth is connected!");
                notifyOnlineStateChanged(true);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Logging.i(TAG, address, "Bluetooth is requested to disconnect!");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Logging.i(TAG, address, "Bluetooth is disconnected!");
                notifyOnlineStateChanged(false);
            }
        }
    };

    public BluetoothOfflineStateMonitor(Context context, OfflineStateListener listener,
                                        Transporter transporter) {
        super(listener, transporter);
        this.context = context;
        // Read once here, so the receiver keeps matching this address even if the transporter's
        // address changes later.
        this.address = transporter.getClientAddress();
    }

    @Override
    public void init() {
        Logging.i(TAG, address, "Init: register Bluetooth broadcast receiver.");
        IntentFilter filterOn = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterDisconnecting =
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter filterOff = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(connectionStateReceiver, filterOn);
        context.registerReceiver(connectionStateReceiver, filterDisconnecting);
        context.registerReceiver(connectionStateReceiver, filterOff);
        //Set connection as on line state.
        notifyOnlineStateChanged(true);
    }

    @Override
    public boolean checkOfflineState() {
        // Because init sets the flag to true, this reports ESTABLISHED until a disconnect
        // broadcast for the printer arrives, and again after a later connect broadcast.
        if (!deviceConnected) {
            Logging.w(TAG, address, "State is changed to offline!");
            // The listener is called on every check, not only when the state changes, so it hears
            // LOST or ESTABLISHED each time.
            offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
            return false;
        }
        offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.ESTABLISHED);
        return true;
    }

    @Override
    public void clean() {
        Logging.i(TAG, address, "Unregister Bluetooth broadcast receiver.");
        context.unregisterReceiver(connectionStateReceiver);
    }
}
