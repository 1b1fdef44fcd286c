/*
 * Lists the barcode module widths offered, 2 to 6 dots; getValue returns the width itself, so
 * MODULE_WIDTH_BARCODE_4 gives 4.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * Module width of a barcode in dots.
 */
public enum ModuleWidthBarcode {

    MODULE_WIDTH_BARCODE_2(2),
    MODULE_WIDTH_BARCODE_3(3),
    MODULE_WIDTH_BARCODE_4(4),
    MODULE_WIDTH_BARCODE_5(5),
    MODULE_WIDTH_BARCODE_6(6);

    private final int intValue;

    private ModuleWidthBarcode(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
