package com.brilavik.sdk.mobileprinter;

/**
 * Returns or specifies the Reverse print mode of the printer.
 */
public enum Reverse {

    CHAR_REVERSE_CURRENT,
    CHAR_REVERSE_OFF,
    CHAR_REVERSE_ON;
}
