/*
 * Looks for a USB printer by fixed vendor and product IDs when constructed, checks Android's USB
 * permission for it, and hands the device to a `UsbController` created up front. `connect` just
 * returns that controller. If permission is missing, it asks the system through a broadcast
 * `PendingIntent` and construction fails, so a new connector must be built after access is
 * granted.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class used to establish USB connection and control.
 */
public class UsbConnector extends BaseConnector
{
	/** Class name for logging. */
    public static final String TAG = UsbConnector.class.getSimpleName();
    
	/**
	 * Created once in the constructor and returned by every `connect`, so all callers share one
	 * controller.
	 */
	private UsbController usbController;
	private final PrinterModel printerModel;
	private static final int VENDOR_ID = 1561;
	private static final int PRODUCT_ID = 297;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Android context.
	 * @param printerModel
	 *            The printerModel.
	 * @throws PrinterException
	 *             If USB permission is not granted.
	 */
	public UsbConnector(Context context, PrinterModel printerModel)
			throws PrinterException
	{
		super(context, printerModel);

		// `android.hardware.usb` host support starts at API level 12, so older devices fail here
		// before any USB call.
		if (Build.VERSION.SDK_INT < 12)
			throw new PrinterException(ErrorCode.ERR_ACCESS,
					"Cannot access printer.");
		// Must exist before `checkUSBPermission`, which passes the found device to it.
		usbController = new UsbController(context, printerModel);
		this.printerModel = printerModel;
		try
		{
			checkUSBPermission(context);
		}
		catch (IOException e)
		{
			// Both "no device" and "no permission" become `ERR_ACCESS` carrying the `IOException`
			// text.
			throw new PrinterException(ErrorCode.ERR_ACCESS, e.toString());
		}
	}
	

	public void checkUSBPermission(Context context)  throws IOException {
		// The system broadcasts the user's answer with this action. Nothing here listens for it,
		// so the outcome only shows on a later check.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        
        UsbDevice usbDevice = null;
        // The first device with both matching IDs is taken; any others are ignored.
        while(deviceIterator.hasNext()){
        	UsbDevice device = deviceIterator.next();
        	int vendorId = device.getVendorId();
        	int productId = device.getProductId();
        	if(vendorId == VENDOR_ID && productId == PRODUCT_ID){
        		usbDevice = device;
        		break;
        	}
        }
        
        if(usbDevice == null){
        	throw new IOException("No USB device found!");
        }
        
        // `requestPermission` only shows the system prompt and returns. The exception below is
        // thrown at once, whatever the user later chooses.
        if(!manager.hasPermission(usbDevice)){
        	Logging.w(TAG, "USB device", "No USB permission. Request.");
        	manager.requestPermission(usbDevice, permissionIntent);
        	throw new IOException("Do not have USB permission!");
        } else {
        	Logging.i(TAG, "USB device", "USB permission is granted. Set device info.");
        	usbController.setDeviceInfo(usbDevice);
        }
	}

    @Override
	public Controller connect() throws IOException, InterruptedException
	{
		// There is no connection step; the device info was set during construction, so the same
		// controller comes back each time.
		return usbController;
	}
}
