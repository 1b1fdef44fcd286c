package com.brilavik.sdk.mobileprinter;

/**
 * Font of the following text; the value is n of ESC M n. CURRENT keeps the printer's setting.
 */
public enum CharacterType {

    CHAR_TYPE_FONT_CURRENT(-1),
    CHAR_TYPE_FONT_A(0),
    CHAR_TYPE_FONT_B(1);

    private final int intValue;

    private CharacterType(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
