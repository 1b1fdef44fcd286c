/*
 * Drives a USB printer link. setDeviceInfo picks the bulk IN and OUT endpoints of the device's
 * first interface, opens the device through UsbManager and claims that interface; read and write
 * then move bytes with bulk transfers. A write runs as a FutureTask on the inherited threadPool
 * while the caller waits up to writeTimeout, and both sides share the inherited isTimeout,
 * isWriting and resetFlag fields to stop early. reset sends a control request and drops the
 * connection, and reconnect searches the attached devices for the fixed vendor and product ids and
 * either reopens the device or asks once for permission.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UsbController extends BaseController {

    public UsbController(Context context, PrinterModel model) {
        super(context, model);
		// Permission is asked for at most once until a reconnect succeeds, which clears this flag
		// again.
		requestIsSent = false;
    }

    public final static String TAG = UsbController.class.getSimpleName();

    /**
     * Action string of the broadcast PendingIntent that reconnect hands to requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * reconnect accepts a device only when its vendor id and product id equal both of these
     * values.
     */
    private static final int VENDOR_ID = 0x0619;
	private static final int PRODUCT_ID = 0x0129;
	/**
	 * Passed to bulkTransfer in read as its timeout in milliseconds.
	 */
	private final int READ_TIMEOUT = 3000; // 3 seconds

    private UsbDevice usbDevice = null;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    private UsbDeviceConnection usbDeviceConnection = null;

	private boolean requestIsSent;

    @Override
    public boolean isConnected() {
        // Only the connection field is tested, so after reset the endpoints and usbDevice may
        // still be set while this reports false.
        return (usbDeviceConnection != null);
    }

	@Override
	public String getAddress() {
		return isConnected() ? "USB device" : "No connection";
	}

    /**
     * Precondition: no open connection. On any failure the IOException leaves usbDevice and
     * whatever endpoints were found in place; only a failed claim releases the connection.
     */
    void setDeviceInfo(UsbDevice device) throws IOException {
        Logging.i(TAG, getAddress(), "Set up USB device info.");

        if (usbDeviceConnection != null) {
            throw new IOException("Connection already exists!");
        }

        usbDevice = device;
        UsbInterface usbInterface = usbDevice.getInterface(0);
        // Endpoints are matched by direction and bulk type; if the interface has several bulk
        // endpoints in one direction, the last one scanned wins.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                endpointIn = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                endpointOut = endpoint;
            }
        }
        if (endpointIn == null || endpointOut == null
                || !createConnection(usbInterface)) {
            throw new IOException("Failed to set up device interface information!");
        }
    }

    /**
     * Returns true only when openDevice gave a connection and the forced claim of the interface
     * succeeded; if a connection already exists it logs and returns false.
     */
    private boolean createConnection(UsbInterface usbInterface) {
        Logging.i(TAG, getAddress(), "Open USB device and set up interface.");
        boolean result = false;
        if (usbDeviceConnection == null) {
            usbDeviceConnection = ((UsbManager) getContext().getSystemService(
                    Context.USB_SERVICE)).openDevice(usbDevice);
            // openDevice gives null when the device is gone; a failed claim drops the connection.
            if (usbDeviceConnection != null && !usbDeviceConnection.claimInterface(usbInterface, true)) {
                usbDeviceConnection.close();
                usbDeviceConnection = null;
            }
            result = usbDeviceConnection != null;
        } else {
            Logging.e(TAG, getAddress(), "Connection is established.");
		}
        return result;
    }

    @Override
	public int read(byte[] buffer) throws IOException, NullPointerException {
		if (buffer == null) {
			throw new NullPointerException("Buffer is null!");

		} else if (usbDeviceConnection == null) {
			throw new IOException("No connection exists!");

		} else {
			// Returns the byte count that bulkTransfer reports for up to buffer.length bytes, or a
			// negative value when the transfer fails or the 3000 ms timeout passes.
			return usbDeviceConnection.bulkTransfer(endpointIn, buffer,
					buffer.length, READ_TIMEOUT);
		}
    }

    @Override
    public void write(byte[] data) throws IOException, PrinterException {
		// Unlike the two-argument form, this skips the base class's write and never stops for a
		// reset.
		_write(data, false);
    }

	@Override
	public void write(final byte[] data, final boolean stopIfResetting) throws IOException, PrinterException {
		super.write(data, stopIfResetting);
		_write (data, stopIfResetting);
	}

	private void _write(final byte[] data, final boolean stopIfResetting) throws IOException, PrinterException {
		// Data is sent in 1024-byte segments: for 2500 bytes the segments are 0..1024, 1024..2048
		// and 2048..2500, and for exactly 2048 bytes the second segment is taken by the else
		// branch as the tail. Empty data sends nothing and succeeds.
		FutureTask<WriteResult> future = new FutureTask<WriteResult> (new Callable<WriteResult> () {
			@Override
			public WriteResult call() throws Exception {
				// A flag left by an earlier timed-out write must not stop this one.
				isTimeout = false;
				int size = 1024;
				int sentCounter = 0;
				byte[] segment ;
				Logging.i(TAG, getAddress(), "Total data size: " + data.length);
				while (sentCounter < data.length) {
					if ((sentCounter + size) < data.length) {
						segment = Arrays.copyOfRange(data, sentCounter, sentCounter + size);
						sentCounter += size;
					} else {
						segment = Arrays.copyOfRange(data, sentCounter, data.length);
						sentCounter = data.length;
					}
					// If reset flag is true, stop sending.
					if (stopIfResetting && resetFlag) {
						Logging.w(TAG, getAddress(), "Reset flag is true, stop sending.(send data size=" + sentCounter + ")");
						isWriting = false;
						return WriteResult.CANCELED;
					}
					if (isTimeout) {
						Logging.d(TAG, getAddress(), "Force stop sending.(send data size=" + sentCounter + ")");
						// Reached only after the caller has already thrown its timeout, so this
						// result is never read.
						return WriteResult.SUUCESS;
					}
					// Send data. A negative result means the segment was not delivered.
					if (usbDeviceConnection.bulkTransfer(endpointOut, segment, segment.length, writeTimeout) < 0) {
						return WriteResult.FAIL;
					}
					Logging.i(TAG, getAddress(), "Data " + segment.length + " bytes sent.");
				}

				Logging.i(TAG, getAddress() ,data.length + " bytes had been sent.");
				return WriteResult.SUUCESS;
			}
		});

		threadPool.execute(future);

		try {
			// Blocks for at most writeTimeout milliseconds for all segments together.
			WriteResult result = future.get(writeTimeout, TimeUnit.MILLISECONDS);
			isWriting = false;
			isTimeout = false;
			// The IOException thrown for FAIL is caught by the handler below and rethrown with the
			// "Failed to send data!" prefix; the CANCELED PrinterException passes straight to the
			// caller.
			if (result == WriteResult.FAIL) {
				throw new IOException("Failed to send data!");
			} else if (result == WriteResult.CANCELED) {
				throw new PrinterException(ErrorCode.ERR_CANCELED, "Function is canceled.");
			}
		} catch (InterruptedException | ExecutionException | IOException e) {
			isWriting = false;
			// cancel(true) interrupts the pool thread running the task.
			future.cancel(true);
			final String errorMessage = "Failed to send data! " + e.getMessage();
			Logging.e(TAG, getAddress() ,errorMessage);
			throw new IOException(errorMessage);
		} catch (TimeoutException e) {
			isWriting = false;
			// isTimeout stays set so a task that ignores the interrupt still stops before its next
			// segment. The next write's task clears it when it starts.
			isTimeout = true;
			future.cancel(true);
			final String errorMessage = "Write timeout(" + writeTimeout +")! " + e.getMessage();
			Logging.e(TAG, getAddress(), errorMessage);
			throw new PrinterException(ErrorCode.ERR_TIMEOUT, "Connection is not exist or timeout!");
		}
	}

    @Override
	public void reset() throws IOException, TimeoutException {
		super.reset();
		Logging.i(TAG, getAddress(), "Send reset command.");
		// The field is cleared before the control transfer, so isConnected() reports false from
		// here on, and the old connection is closed after it. Without a connection nothing is
		// sent. The request has no data stage and a 1000 ms timeout.
		final UsbDeviceConnection oldConnection = usbDeviceConnection;
        usbDeviceConnection = null;
        if (oldConnection != null) {
            // The request is sent on interface index 0 with no data and a 1000 ms timeout.
            oldConnection.controlTransfer(0x21, 0x02, 0x0000, 0x0000, null, 0, 1000);
            oldConnection.close();
        }
	}

	@Override
	public boolean reconnect() {
		Logging.i(TAG, getAddress(), "USB reconnection is started ---------------------");
		if (usbDeviceConnection != null) {
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
		UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		UsbDevice tempDevice = null;
		// The first attached device matching both ids is used; others are ignored.
		for(UsbDevice device : usbDevices.values()){
			int vid = device.getVendorId();
			int pid = device.getProductId();
			if(vid == VENDOR_ID && pid == PRODUCT_ID){
				tempDevice = device;
				break;
			}
		}

		if(tempDevice != null) {
			// usbDevice is replaced before the permission check, even when the device then cannot
			// be opened.
			usbDevice = tempDevice;
			if (usbManager.hasPermission(usbDevice)) {
				try {
					// Endpoints from a previous device are not cleared here, so setDeviceInfo only
					// overwrites those it finds again.
					setDeviceInfo(usbDevice);
				} catch (IOException e) {
					Logging.e(TAG, getAddress(), "Failed to reset device info: " + e);
				}
			} else {
				Logging.e(TAG, getAddress(), "No USB permission! Request permission.");
				// While requestIsSent stays true a refused or unanswered request is not repeated
				// by later calls.
				if (!requestIsSent) {
					Intent intent = new Intent(ACTION_USB_PERMISSION);
					PendingIntent permissionIntent = PendingIntent.getBroadcast
							(getContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
					usbManager.requestPermission(usbDevice, permissionIntent);
					requestIsSent = true;
				}
			}
		} else {
			Logging.e(TAG, getAddress(), "No USB device found. Reconnect failed!");
		}

		Logging.i(TAG, getAddress(), "--------------------- USB reconnection is finished.");

		if (isConnected()) {
			// when success reconnected the flag is disabled to request again to another device.
			requestIsSent = false;
		}

		return isConnected();
	}
	
	/**
	 * Nulls the device and both endpoints as well as the connection, so the next setDeviceInfo
	 * starts from nothing.
	 */
	private void clean() throws IOException {
		Logging.i(TAG, getAddress(), "Clean up USB connection.");
		endpointOut = null;
		endpointIn = null;
		if (usbDeviceConnection != null) {
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
		usbDevice = null;
	}

	@Override
	public void close() throws IOException {
		Logging.i(TAG, getAddress() ,"Close USB controller.");
		// The base class is closed before the USB handles are released.
		super.close();
		clean();
	}

	@Override
	public boolean getSecureValue () {
		return false;
	}
}
