package com.brilavik.sdk.mobileprinter;

/**
 * Character scaling; the value is the magnification. CURRENT keeps the printer's setting.
 */
public enum CharacterScale {

    CHAR_SCALE_CURRENT(-1),
    CHAR_SCALE_X1(1),
    CHAR_SCALE_X2(2),
    CHAR_SCALE_X3(3),
    CHAR_SCALE_X4(4),
    CHAR_SCALE_X5(5),
    CHAR_SCALE_X6(6),
    CHAR_SCALE_X7(7),
    CHAR_SCALE_X8(8);

    private final int intValue;

    private CharacterScale(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
