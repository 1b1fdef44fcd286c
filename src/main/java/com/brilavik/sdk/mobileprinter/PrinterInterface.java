/*
 * Enumerates the printer connection kinds, each with a fixed integer code from 1 to 3 that
 * getIntValue returns.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * Printer's Interface
 */
public enum PrinterInterface {

    PRN_IF_TCP(1),
    PRN_IF_BT(2),
    PRN_IF_USB(3);

    private final int intValue;

    private PrinterInterface(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
