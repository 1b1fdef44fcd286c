/*
 * Sends and receives bytes over a Bluetooth socket that `BluetoothConnector.ConnectRunnable` hands
 * over through `setupSocketInfo`; until then the controller counts as disconnected and its streams
 * are null. Each write runs as a task on the inherited single-thread pool, pushing data in
 * 1024-byte chunks and checking the reset and timeout flags. The caller waits at most
 * `writeTimeout` for the result. `reset` waits for a write to end, sends a fixed command and drops
 * the socket. `reconnect` drops the socket, runs a new connect attempt on a thread and reports
 * whether a socket was set. `close` stops the pool and drops the socket.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class to control bluetooth connection.
 */
public class BluetoothController extends BaseController
{
	/** Class name for logging. */
	public static final String TAG = BluetoothController.class.getSimpleName();
	
	/** {@link BluetoothSocket}. */
    private BluetoothSocket bluetoothSocket = null;
    /** {@link BufferedOutputStream}. */
    private BufferedOutputStream bufferedOutputStream = null;
    /** {@link InputStream}. */
    private InputStream inputStream = null;
    /**
     * Copied from the socket's remote device on setup and kept after `clean`, so `reconnect`
     * targets the same device and logs still show it.
     */
    private String address = null;
    
    /**
     * Fixed byte sequence that `reset` writes as-is once pending writes have ended.
     */
    private final byte[] RESET_CMD = {0x13, 0x28, 0x72, 0x65, 0x73, 0x65, 0x74, 0x13, 0x72, 0x65, 0x73, 0x65, 0x74, 0x29};
    private final boolean secure;

    public BluetoothController(Context context, boolean secure, PrinterModel printerModel)
    {
    	super(context, printerModel);
    	this.secure = secure;
    }

    /**
     * Refuses a second socket while one is held, so `clean` must run before a new connection is
     * accepted. The output buffer is 1024 bytes, the same as the write chunk size.
     */
    void setupSocketInfo(BluetoothSocket socket) throws IOException{
    	if (this.bluetoothSocket != null)
    		throw new IOException("Connection already exists!");
		
		this.bluetoothSocket = socket;
		this.bufferedOutputStream = new BufferedOutputStream(bluetoothSocket.getOutputStream(), 1024);
		this.inputStream = bluetoothSocket.getInputStream();
		this.address = this.bluetoothSocket.getRemoteDevice().getAddress();
    }
    
	@Override
	public boolean isConnected()
	{
		// Connection state is only whether a socket is held; the link itself is not probed.
		return this.bluetoothSocket !=null;
	}

	@Override
	public String getAddress()
	{
		return this.address == null ? "" : this.address;
	}
	
	@Override
	public boolean getSecureValue()
	{
		return this.secure;
	}
    
	@Override
	public int read(byte[] buffer) throws IOException, NullPointerException
	{
		if(buffer == null)
			throw new NullPointerException("Buffer is null!");
		
	    // Blocks until data arrives and returns the byte count, or -1 at end of stream. A socket
	    // must have been set first, or `inputStream` is null.
	    return inputStream.read(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] data) throws IOException, PrinterException
	{
		// Skips `super.write`, so `isWriting` is not raised and `reset` does not wait for this
		// write. Passing false means `resetFlag` is ignored.
		_write(data, false);
	}

	@Override
	public void write(final byte[] data, final boolean stopIfResetting) throws IOException,
			PrinterException
	{
		// Raises `isWriting` and clears `isTimeout` before the task is queued.
		super.write(data, stopIfResetting);
		_write(data, stopIfResetting);
	}

	private void _write(final byte[] data, final boolean stopIfResetting) throws IOException, PrinterException
	{
	    /** Execute write request. */
	    FutureTask<WriteResult> future = new FutureTask<WriteResult>(new Callable<WriteResult>()
	    {
			@Override
			public WriteResult call() throws Exception
			{
		    	// A flag left by an earlier timed-out write must not stop this one.
		    	isTimeout = false;
		    	try
		    	{
		    		// Example: 2500 bytes go out as 1024, then 1024, then the last 452 through the
		    		// else branch. Empty data skips the loop and returns success without writing.
		    		int sendSize = 1024;
		    		
		    		for(int i = 0; i < data.length;)
		    		{
		    			// If reset flag true, do nothing and exit.
		    			if(stopIfResetting && resetFlag)
		    			{
		    				Logging.w(TAG, getAddress(), "Reset flag is true, stop sending." + "(send data size=" + i + ")");
		    				isWriting = false;
		    				return WriteResult.CANCELED;
		    			}
		    			
		    			// The caller's timeout handler sets this while the task may still be
		    			// running. The loop then stops between chunks, and the result goes unread
		    			// because the future is cancelled.
		    			if(isTimeout)
		    			{
		    				Logging.d(TAG, getAddress(), "Force stop sending." + "(send data size=" + i + ")");
		    				return WriteResult.SUUCESS;
		    			}
		    			
		    			// Strict less-than sends an exact final 1024 through the else branch.
		    			// Example: with 2048 bytes, 0+1024<2048 sends one chunk, then 1024+1024 is
		    			// not less than 2048, so the rest goes in one write.
		    			if(i + sendSize < data.length)
		    			{
		    				bufferedOutputStream.write(data, i, sendSize);
				    		bufferedOutputStream.flush();
				    		i += sendSize;
		    			}
		    			else
		    			{
		    				bufferedOutputStream.write(data, i, data.length - i);
				    		bufferedOutputStream.flush();
		    				i = data.length;
		    			}
		    		}
		    		return WriteResult.SUUCESS;
		    	}
		    	catch (IOException e)
		    	{
		    		Logging.e(TAG, getAddress(), "Send failed: " + e);
		    		return WriteResult.FAIL;
		    	}
			}
	    });
	    // On the single-thread pool this task queues behind any earlier one, and that wait counts
	    // toward `writeTimeout`.
	    threadPool.execute(future);

	    try
	    {
	    	// Waits up to `writeTimeout` ms. Any returned result, including FAIL or CANCELED,
	    	// clears both flags.
	    	WriteResult result = future.get(writeTimeout, TimeUnit.MILLISECONDS);
	    	isWriting = false;
	    	isTimeout = false;
	    	if(result == WriteResult.FAIL)
	    		throw new IOException("Failed to send data!");
	    	else if(result == WriteResult.CANCELED)
	    		throw new PrinterException(ErrorCode.ERR_CANCELED, "Function is canceled.");
	    }
	    catch (InterruptedException | ExecutionException | IOException e)
	    {
	    	// The `IOException` thrown above for FAIL lands here too and is rewrapped, so its
	    	// message is appended after "Failed to send data!". The `PrinterException` for
	    	// CANCELED is not caught and reaches the caller unchanged.
	    	isWriting = false;
	    	future.cancel(true);
	    	String errorMessage = "Failed to send data! " + e.getMessage();
	    	Logging.e(TAG, getAddress(), errorMessage);
	    	throw new IOException(errorMessage);
	    }
	    catch (TimeoutException e)
	    {
	    	isWriting = false;
	    	// Cancelling interrupts the task, and this flag is also checked between chunks, so the
	    	// task stops at its next chunk boundary.
	    	isTimeout = true;
	    	future.cancel(true);
	    	String errorMessage = "Write timeout(" + writeTimeout + ")! " + e.getMessage();
	    	Logging.e(TAG, getAddress(), errorMessage);
	    	throw new PrinterException(ErrorCode.ERR_TIMEOUT, errorMessage);
	    }
	}
	
	@Override
	public void reset() throws IOException, TimeoutException
	{
		super.reset();
		Logging.i(TAG, getAddress(), "Send reset command.");
		// Written on the caller's thread, not through the pool, once `super.reset` has seen
		// `isWriting` clear. `clean` then drops the socket, so the controller must reconnect
		// before it can write again.
		this.bufferedOutputStream.write(this.RESET_CMD);
		this.bufferedOutputStream.flush();
		clean();
	}
	
	@Override
	public boolean reconnect()
	{
		// Errors from `clean` are logged and ignored; its `finally` still clears the socket, so
		// the new attempt can install one.
		if(this.bluetoothSocket != null){
			try {
				clean();
			} catch (IOException e) {
				Logging.e(TAG, this.address, "Failed to clean up previous socket. Ignore it.");
			}
		}
		
		Logging.i(TAG, this.address, "Bluetooth reconnection is started ---------------------");

		BluetoothConnector.ConnectRunnable connector = new BluetoothConnector.ConnectRunnable(
				BluetoothAdapter.getDefaultAdapter(), this, getAddress(), this.secure);
		
		// If an earlier attempt is still alive, that thread is joined instead, and the newly built
		// runnable is never run.
		if(this.reconnectThread == null || !this.reconnectThread.isAlive()){
			this.reconnectThread = new Thread(connector, "connect by bluetooth");
			this.reconnectThread.start();
		}
		
		try {
			// An interrupt ends the wait early and is only logged, not restored. The result then
			// reflects whatever socket has been set by that moment.
			this.reconnectThread.join();
		} catch (InterruptedException e) {
			Logging.w(TAG, this.address, "Reconnection wait is interrupted! " + e);
		}
		
		Logging.i(TAG, this.address, "--------------------- Bluetooth reconnection is finished.");
		return this.isConnected();
	}

	/**
	 * Synchronized so that calls from `reset`, `reconnect` and `close` on different threads do not
	 * interleave. A second caller finds the socket null and does nothing.
	 */
	private synchronized void clean() throws IOException
	{
		Logging.i(TAG, this.address, "Clean up bluetooth connection.");
		if (bluetoothSocket != null)
		{
			// Clearing the socket marks the controller disconnected and lets setupSocketInfo
			// accept a new one, even when a close throws.
			try
			{
				bufferedOutputStream.close();
				inputStream.close();
				bluetoothSocket.close();
			}
			finally
			{
				bluetoothSocket = null;
			}
		}
	}
    
	@Override
	public void close() throws IOException
	{
		Logging.i(TAG, this.address, "Close bluetooth controller.");
		// The pool is stopped first, interrupting any write task, before the streams are closed.
		super.close();
		clean();
	}
}
