/*
 * Watches the USB link to the printer. init registers a receiver for attach and detach broadcasts,
 * which set the shared connected flag, and marks the link as up. checkOfflineState combines that
 * flag with the transporter's own connected state. When the flag is false but the transporter
 * still reports connected, it scans the attached devices for the one matching fixed vendor and
 * product ids and treats it as online only if the app holds permission for it. Each check reports
 * ESTABLISHED or LOST to the listener and returns true only for ESTABLISHED.
 */
package com.brilavik.sdk.mobileprinter.transfer.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brilavik.sdk.mobileprinter.transfer.Transporter;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.util.HashMap;
import java.util.Iterator;

public class UsbOfflineStateMonitor extends AbstractOfflineStateMonitor {

    public static final String TAG = UsbOfflineStateMonitor.class.getSimpleName();

    /**
     * Used together with PRODUCT_ID to find the printer in UsbManager's device list; a device
     * matches only if both ids are equal.
     */
    private static final int VENDOR_ID = 1561;

    private static final int PRODUCT_ID = 297;

    private final String address;

    private final Context context;

    /**
     * This receiver does not look at which device a broadcast concerns, so attaching or detaching
     * any USB device moves the flag.
     */
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Logging.i(TAG, address, "USB device is attached!");
                notifyOnlineStateChanged(true);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Logging.i(TAG, address, "USB device is detached!");
                notifyOnlineStateChanged(false);
            }
        }
    };

    public UsbOfflineStateMonitor(Context context, OfflineStateListener listener,
                                  Transporter transporter) {
        super(listener, transporter);
        this.context = context;
        this.address = transporter.getClientAddress();
    }

    @Override
    public void init() {
        Logging.i(TAG, address, "Init: register USB broadcast receiver.");
        IntentFilter filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        IntentFilter filterDetached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(connectionStateReceiver, filterAttached);
        context.registerReceiver(connectionStateReceiver, filterDetached);
        // Starting as connected means the first check depends only on the transporter until a
        // detach broadcast arrives.
        notifyOnlineStateChanged(true);
    }

    @Override
    public boolean checkOfflineState() {
        // Check if transport is lost
        if(deviceConnected && transporter.isConnected()) {
            // Connection established
            offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.ESTABLISHED);
            return true;
        } else if(!transporter.isConnected()) {
            // Already disconnected
            Logging.w(TAG, address, "Usb state is changed to offline!");
            // A disconnected transporter decides LOST whatever the cached flag says.
            offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
            return false;
        } else {
            // Check if it is still authorized
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Reached only when the flag is false, for instance after a detach broadcast, while
            // the transporter still reports connected, so the device list settles whether the
            // printer is really gone.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            UsbDevice device = null;
            while (iterator.hasNext()){
                UsbDevice it = iterator.next();
                int vendorId = it.getVendorId();
                int productId = it.getProductId();
                // The loop stops at the first device with both ids, so any further identical
                // printers are not examined.
                if(vendorId == VENDOR_ID && productId == PRODUCT_ID){
                    device = it;
                    break;
                }
            }
            // No attached device with matching ids means LOST.
            if(device == null){
                Logging.w(TAG, address, "Usb state is changed to offline!");
                offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
                return false;
            } else {
                // A matching device is online only if the app holds USB permission for it; without
                // permission the result is LOST.
                if (usbManager.hasPermission(device)) {
                    // Restoring the flag lets the next check take the first branch without
                    // scanning the device list again.
                    if(!deviceConnected)
                        notifyOnlineStateChanged(true);
                    offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.ESTABLISHED);
                    return true;
                } else {
                    Logging.w(TAG, address, "Usb state is changed to offline!");
                    offlineStateListener.onStateChanged(OfflineStateListener.OnlineState.LOST);
                    return false;
                }
            }
        }
    }

    @Override
    public void clean() {
        Logging.i(TAG, address, "Unregister USB broadcast receiver.");
        context.unregisterReceiver(connectionStateReceiver);
    }
}
