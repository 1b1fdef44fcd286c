/*
 * Holds the Android context and printer model that connector subclasses share. Both are final and
 * set once in the constructor, and connect is left to each subclass.
 */
package com.brilavik.sdk.mobileprinter.connection.util;

import android.content.Context;

import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.connection.Connector;

/**
 * Base class definition for connector class.
 */
public abstract class BaseConnector implements Connector {

    /** Application context. */
    protected final Context context;
    /** Printer model. */
    protected final PrinterModel printerModel;

    public BaseConnector(Context context, PrinterModel printerModel) {
        this.context = context;
        this.printerModel = printerModel;
    }
}
