/*
 * Holds the state shared by the transport-specific controllers: the context, the printer model,
 * the write and response timeouts, and the flags `resetFlag`, `isWriting` and `isTimeout` that a
 * subclass's write loop and `reset` read. A subclass calls `super.write` before sending. That
 * raises the writing flag and clears the timeout flag. `reset` then waits until the writing flag
 * drops or `writeTimeout` passes. The constructor creates a single-thread executor that runs write
 * tasks one at a time, and `close` shuts it down.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Controller;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Base class definition for controller class.
 */
public abstract class BaseController implements Controller
{
	/** Class name for logging. */
    private static final String TAG = BaseController.class.getSimpleName();
	
	/**
	 * Writing result define.
	 */
	protected enum WriteResult
	{
		/** Write success. */
		SUUCESS,
		/** Write failed. */
		FAIL,
		/** Canceld. */
		CANCELED
	}
	
    /** Application context. */
	private final Context context;
	/** Printer model. */
	private final PrinterModel printerModel;
	
	/** Write failure force cancel flag. */
	protected boolean resetFlag = false;
	/** Writing process flag. */
	protected boolean isWriting = false;
	/** Wait timeout flag. */
	protected boolean isTimeout = false;
	/**
	 * Single-threaded, so queued write tasks run one after another. It is created once per
	 * controller and stopped by `close`, after which it takes no new tasks.
	 */
	protected ExecutorService threadPool;
	/**
	 * Keeps the thread of the latest reconnect attempt, so a subclass can join it, or reuse it
	 * while it is still alive.
	 */
	protected Thread reconnectThread;
	
	/** Write operation timeout. (ms) */
	protected int writeTimeout = 10000;
	/** Wait response timeout. (ms) */
	protected int responseTimeout = 10000;
	
    /**
     * Constructor.
     * 
     * @param context
     *            Android context.
     * @param printerModel
     *            The printerModel.
     */
    public BaseController(Context context, PrinterModel printerModel)
    {
    	this.context = context;
    	this.printerModel = printerModel;
    	threadPool = Executors.newSingleThreadExecutor();
	}
    
    @Override
	public Context getContext()
    {
    	return context;
    }
    
    @Override
	public PrinterModel getPrinterModel()
    {
    	return printerModel;
    }
    
    @Override
	public void setResetFlag(boolean resetFlag)
    {
    	// Subclass write loops read this between chunks when the caller asked to stop on reset. It
    	// stays set until another call clears it.
    	this.resetFlag = resetFlag;
    	Logging.i(TAG, "", "Set reset flag " + resetFlag);
    }
    
    @Override
	public void setWriteTimeout(int timeoutMillis)
    {
    	this.writeTimeout = timeoutMillis;
    }
    
    @Override
	public void setResponseTimeout(int timeoutMillis)
    {
    	this.responseTimeout = timeoutMillis;
    }
    
    @Override
	public void write(byte[] data, boolean resettable) throws IOException,
			PrinterException
	{
    	// Only sets flags; the subclass does the sending. It must call this first so that `reset`
    	// can see a write in progress.
    	this.isWriting = true;
    	this.isTimeout = false;
    }
    
	@Override
	public void reset() throws IOException, TimeoutException
	{
    	long start = System.currentTimeMillis();
    	// Spins without sleeping, polling a flag that the subclass clears when its write ends.
    	// Example: with `writeTimeout` 10000, a write still marked after 10001 ms ends the wait,
    	// and the flag is lowered here.
    	while(this.isWriting)
    	{
    		if(System.currentTimeMillis() - start > this.writeTimeout)
    		{
    			this.isWriting = false;
    			Logging.w(TAG, getAddress(), "Stop writing timeout. Send reset command force.");
    			break;
    		}
    	}
	}

	@Override
	public void close() throws IOException
	{
		// `shutdownNow` interrupts a running write task. A second `close` skips the call because
		// the pool already reports shutdown.
		if(!this.threadPool.isShutdown())
			this.threadPool.shutdownNow();
	}
}
