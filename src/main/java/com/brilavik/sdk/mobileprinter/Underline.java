package com.brilavik.sdk.mobileprinter;

/**
 * Underline of the following text; the value is n of ESC - n. CURRENT keeps the printer's setting.
 */
public enum Underline {

    CHAR_UNDERLINE_CURRENT(-1),
    CHAR_UNDERLINE_NONE(0),
    CHAR_UNDERLINE_1DOT(1),
    CHAR_UNDERLINE_2DOT(2);

    private final int intValue;

    private Underline(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
