package com.brilavik.sdk.mobileprinter;

/**
 * Narrow to wide ratio of a barcode; the value is n of DC2 : n.
 */
public enum NwRatioBarcode {

    NWRATIO_BARCODE_1TO2(0),
    NWRATIO_BARCODE_1TO2_5(1),
    NWRATIO_BARCODE_1TO3(2);

    private final int intValue;

    private NwRatioBarcode(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
