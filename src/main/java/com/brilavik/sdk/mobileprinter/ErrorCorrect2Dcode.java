package com.brilavik.sdk.mobileprinter;

/**
 * Error correction level of a 2D code. QR Code levels are the letters L, M, Q and H; PDF417 levels
 * are 0 to 8.
 */
public enum ErrorCorrect2Dcode {

    ERR_CORRECTION_2DCODE_QR_CODE_L('L'),
    ERR_CORRECTION_2DCODE_QR_CODE_M('M'),
    ERR_CORRECTION_2DCODE_QR_CODE_Q('Q'),
    ERR_CORRECTION_2DCODE_QR_CODE_H('H'),
    ERR_CORRECTION_2DCODE_PDF417_0(0),
    ERR_CORRECTION_2DCODE_PDF417_1(1),
    ERR_CORRECTION_2DCODE_PDF417_2(2),
    ERR_CORRECTION_2DCODE_PDF417_3(3),
    ERR_CORRECTION_2DCODE_PDF417_4(4),
    ERR_CORRECTION_2DCODE_PDF417_5(5),
    ERR_CORRECTION_2DCODE_PDF417_6(6),
    ERR_CORRECTION_2DCODE_PDF417_7(7),
    ERR_CORRECTION_2DCODE_PDF417_8(8),
    ERR_CORRECTION_2DCODE_NONE(-1);

    private final byte value;

    private ErrorCorrect2Dcode(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
