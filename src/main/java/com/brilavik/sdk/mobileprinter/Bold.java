package com.brilavik.sdk.mobileprinter;

/**
 * Returns or specifies the emphasized print mode of the printer.
 */
public enum Bold {

    CHAR_BOLD_CURRENT,
    CHAR_BOLD_OFF,
    CHAR_BOLD_ON;
}
