/*
 * Maps rotation choices to integer codes: ROTATE_CURRENT is -1 and the others run from 0 to 3,
 * read through getIntValue.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * 90° Rotation parameter of the printer.
 */
public enum Rotate {

    ROTATE_CURRENT(-1),
    ROTATE_NONE(0),
    ROTATE_90_TO_RIGHT(1),
    ROTATE_180(2),
    ROTATE_90_TO_LEFT(3);

    private final int intValue;
    private Rotate(int intValue) {
        this.intValue = intValue;
    }
    public int getIntValue(){
        return intValue;
    }
}
