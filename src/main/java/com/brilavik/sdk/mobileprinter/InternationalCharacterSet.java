/*
 * Maps each international character set to the number n sent with ESC R n to select it. The
 * numbers run from 0 to 13 with no gaps and in declaration order, so each constant's value equals
 * its ordinal.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * International character set; the value is n of ESC R n.
 */
public enum InternationalCharacterSet {

    INT_CHAR_SET_USA(0),
    INT_CHAR_SET_FRANCE(1),
    INT_CHAR_SET_GERMANY(2),
    INT_CHAR_SET_UNITED_KINGDOM(3),
    INT_CHAR_SET_DENMARK_1(4),
    INT_CHAR_SET_SWEDEN(5),
    INT_CHAR_SET_ITALY(6),
    INT_CHAR_SET_SPAIN_1(7),
    INT_CHAR_SET_JAPAN(8),
    INT_CHAR_SET_NORWAY(9),
    INT_CHAR_SET_DENMARK_2(10),
    INT_CHAR_SET_SPAIN_2(11),
    INT_CHAR_SET_LATIN_AMERICA(12),
    INT_CHAR_SET_ARABIA(13);

    private final int intValue;

    private InternationalCharacterSet(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
