package com.brilavik.sdk.mobileprinter.connection.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Class used to establish bluetooth connection and control.
 */
public class BluetoothConnector extends BaseConnector
{
	/** Class name for logging. */
	public static final String TAG = BluetoothConnector.class.getSimpleName();
	/** Bluetooth socket UUID. */ 
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	/** Bluetooth adapter. */
	private BluetoothAdapter adapter;
	/** Target address. */
	private String address;
	/** Secure flag. */
	private boolean secure;
	
	/**
	 * Constructor.
	 * 
	 * @param address Target address.
	 * @param printerModel The printerModel.
	 * @throws PrinterException If address is invalid or device does not support bluetooth, or bluetooth is not enabled.
	 */
	public BluetoothConnector(String address, boolean secure, Context context, PrinterModel printerModel) throws PrinterException
	{
		// The adapter checks run before address validation, so a device without Bluetooth reports
		// ERR_ACCESS even when the address is bad.
		super(context, printerModel);
		adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null)
			throw new PrinterException(ErrorCode.ERR_ACCESS, "This device does not support Bluetooth!");
		if(!adapter.isEnabled())
			throw new PrinterException(ErrorCode.ERR_ACCESS, "Bluetooth is not enabled!");
		
		if(!checkValidity(address))
			throw new PrinterException(ErrorCode.ERR_PARAM, "Address or port number is invalid!");
		if(context == null)
			throw new PrinterException(ErrorCode.ERR_PARAM, "Context is null!");

		this.address = address;
		this.secure = secure;
	}
	
	@Override
	public Controller connect() throws IOException, InterruptedException
	{
		// The controller starts with no socket. A successful ConnectRunnable hands one over
		// through setupSocketInfo.
		BluetoothController controller = new BluetoothController(context, secure, printerModel);
		
		Logging.i(TAG, address, "Start to connect bluetooth device: " + address);
		// This thread is never started. run() below executes the runnable on the calling thread,
		// so each attempt blocks connect() for its 500 ms pause plus the socket connect.
		Thread thread = new Thread(new ConnectRunnable(this.adapter, controller, address, secure),
				"connect by bluetooth");

		// Retry the connection for up to 5 seconds, then once more.
		long timeout = new Date().getTime() + 5000;	
		// A failed attempt only logs, so the controller holding a socket is the only sign of
		// success.
		while(timeout > new Date().getTime()){
			thread.run();
			if(controller.isConnected()){
				break;
			}
			if(Thread.interrupted()){
				throw new InterruptedException("Bluetooth connection is interrupted.");
			}
		}
		// Also reached when a single attempt outlasted the 5 s window, so at least two attempts
		// are made unless the first succeeds.
		if(!controller.isConnected()){
			thread.run();
		}
		
		if(!controller.isConnected()){
			throw new IOException("Unable to connect.");
		}
		return controller;
	}
	
	/**
     * Check parameters.
     * 
     * @param address
     *            bluetooth device address.
     * @return true if valid.
     */
	private boolean checkValidity(String address)
	{
		Logging.i(TAG, address, "Check parameter validity:");
		Logging.i(TAG, address, "Address = " + address);
		// Check the validity of inputs.
		if (address == null)
		{
			Logging.e(TAG, address, "Address is empty!");
			return false;
		}
		
		// 17 characters is the XX:XX:XX:XX:XX:XX form: six two-character groups and five colons.
		if (address.length() != 17)
		{
			Logging.e(TAG, address, "Address length is invalid!");
			return false;
		}
		
		String[] strArray = address.split(":");
		if (strArray.length != 6)
		{
			Logging.e(TAG, address, "Address format is invalid!");
			return false;
		}
		// Uppercased because the platform check accepts only uppercase hex digits.
		if (!BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.US)))
		{
			Logging.e(TAG, address, "Address format is invalid!");
			return false;
		}
		
		return true;
	}
	
	public static class ConnectRunnable implements Runnable
	{
		/** Class name for logging.*/
		public static final String TAG = WiFiConnector.ConnectRunnable.class.getSimpleName();

		final BluetoothController controller;
		final String address;
		final BluetoothAdapter adapter;
		final boolean secure;
		/**
		 * Kept in a field so abort() can close it and end a blocking connect().
		 */
		BluetoothSocket socket;
		
		public ConnectRunnable(BluetoothAdapter adapter, BluetoothController controller, String address, boolean secure)
		{
			this.adapter = adapter;
			this.controller = controller;
			this.address = address;
			this.secure = secure;
		}

		@Override
		public void run()
		{
			BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase(Locale.US));
				
			try {
				if(this.secure){
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
				
				// Pauses before every attempt. An interrupt during the pause ends the attempt.
				Thread.sleep(500);
				socket.connect();
				// Throws IOException if the controller already holds a socket. That case is logged
				// like a connect failure.
				controller.setupSocketInfo(socket);
				Logging.i(TAG, address, "Connection established successfully.");
			} catch (IOException | InterruptedException e) {
				Logging.e(TAG, address, "Failed to build bluetooth connection: " + e);
				// The socket of a failed attempt is closed, and an interrupt is kept for connect().
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ignored) {
				}
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		/**
		 * Abort connection. This method is valid only when connection is running.
		 * If connection is already established, this method will not do anything.
		 * @return True if abort successful.
		 */
		public boolean abort()
		{
			// Returns true without closing anything once connected, so true means no attempt is
			// left pending, not that a socket was closed.
			if(controller.isConnected())
			{
				Logging.i(TAG, address, "Connection has been established. Do not abort the connection.");
				return true;
			}
			if(socket != null)
			{
				try {
					socket.close();
					Logging.w(TAG, address, "Connection is still running. Abort the connection.");
					return true;
				} catch (IOException e) {
					Logging.e(TAG, address, "Failed to abort connection: " + e);
					return false;
				}
			}
			else
			{
				// A null socket means run() has not yet reached socket creation.
				Logging.w(TAG, address, "Reconnection not yet be called. Socket is null. Pass.");
				return false;
			}
		}
	}
}
