package com.brilavik.sdk.mobileprinter;

/**
 * Module size of a 2D code in dots. DEFAULT lets the code type choose its own size.
 */
public enum ModuleSize2Dcode {

    MODULE_SIZE_2DCODE_DEFAULT(0),
    MODULE_SIZE_2DCODE_2(2),
    MODULE_SIZE_2DCODE_3(3),
    MODULE_SIZE_2DCODE_4(4),
    MODULE_SIZE_2DCODE_5(5),
    MODULE_SIZE_2DCODE_6(6),
    MODULE_SIZE_2DCODE_7(7),
    MODULE_SIZE_2DCODE_8(8),
    MODULE_SIZE_2DCODE_9(9),
    MODULE_SIZE_2DCODE_10(10),
    MODULE_SIZE_2DCODE_11(11),
    MODULE_SIZE_2DCODE_12(12),
    MODULE_SIZE_2DCODE_13(13),
    MODULE_SIZE_2DCODE_14(14),
    MODULE_SIZE_2DCODE_15(15),
    MODULE_SIZE_2DCODE_16(16);

    private final int intValue;

    private ModuleSize2Dcode(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
