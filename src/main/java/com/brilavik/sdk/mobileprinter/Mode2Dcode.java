/*
 * Describes each 2D code mode by a symbol size in rows and columns and a range of accepted data
 * lengths. Callers read the size with getRow and getCol and test a data length with isSizeValid.
 * The lower bound is 1 for every mode except two MaxiCode modes.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * Mode of a 2D code. Data Matrix modes carry the symbol's rows and columns (0 and 0 choose the
 * size automatically). Each mode accepts data sizes up to the symbol's capacity.
 */
public enum Mode2Dcode {

    /**
     * QR Code modes leave rows and columns at 0; model 1 accepts up to 1167 bytes and model 2 up
     * to 7089.
     */
    MODE_2DCODE_QR_CODE_MODEL1(0, 0, 1, 1167),
    MODE_2DCODE_QR_CODE_MODEL2(0, 0, 1, 7089),
    /**
     * Square Data Matrix modes have equal rows and columns, and the upper bound grows with the
     * symbol, from 6 for 10 by 10 to 3116 for 144 by 144.
     */
    MODE_2DCODE_DATA_MATRIX_10_10(10, 10, 1, 6),
    MODE_2DCODE_DATA_MATRIX_12_12(12, 12, 1, 10),
    MODE_2DCODE_DATA_MATRIX_14_14(14, 14, 1, 16),
    MODE_2DCODE_DATA_MATRIX_16_16(16, 16, 1, 24),
    MODE_2DCODE_DATA_MATRIX_18_18(18, 18, 1, 36),
    MODE_2DCODE_DATA_MATRIX_20_20(20, 20, 1, 44),
    MODE_2DCODE_DATA_MATRIX_22_22(22, 22, 1, 60),
    MODE_2DCODE_DATA_MATRIX_24_24(24, 24, 1, 72),
    MODE_2DCODE_DATA_MATRIX_26_26(26, 26, 1, 88),
    MODE_2DCODE_DATA_MATRIX_32_32(32, 32, 1, 124),
    MODE_2DCODE_DATA_MATRIX_36_36(36, 36, 1, 172),
    MODE_2DCODE_DATA_MATRIX_40_40(40, 40, 1, 228),
    MODE_2DCODE_DATA_MATRIX_44_44(44, 44, 1, 288),
    MODE_2DCODE_DATA_MATRIX_48_48(48, 48, 1, 348),
    MODE_2DCODE_DATA_MATRIX_52_52(52, 52, 1, 408),
    MODE_2DCODE_DATA_MATRIX_64_64(64, 64, 1, 560),
    MODE_2DCODE_DATA_MATRIX_72_72(72, 72, 1, 736),
    MODE_2DCODE_DATA_MATRIX_80_80(80, 80, 1, 912),
    MODE_2DCODE_DATA_MATRIX_88_88(88, 88, 1, 1152),
    MODE_2DCODE_DATA_MATRIX_96_96(96, 96, 1, 1392),
    MODE_2DCODE_DATA_MATRIX_104_104(104, 104, 1, 1632),
    MODE_2DCODE_DATA_MATRIX_120_120(120, 120, 1, 2100),
    MODE_2DCODE_DATA_MATRIX_132_132(132, 132, 1, 2608),
    MODE_2DCODE_DATA_MATRIX_144_144(144, 144, 1, 3116),
    /**
     * Rectangular Data Matrix modes give rows first and columns second, so this one is 8 rows by
     * 18 columns and accepts up to 10.
     */
    MODE_2DCODE_DATA_MATRIX_8_18(8, 18, 1, 10),
    MODE_2DCODE_DATA_MATRIX_8_32(8, 32, 1, 20),
    MODE_2DCODE_DATA_MATRIX_12_26(12, 26, 1, 32),
    MODE_2DCODE_DATA_MATRIX_12_36(12, 36, 1, 44),
    MODE_2DCODE_DATA_MATRIX_16_36(16, 36, 1, 64),
    MODE_2DCODE_DATA_MATRIX_16_48(16, 48, 1, 98),
    /**
     * The automatic Data Matrix size has 0 rows and 0 columns and takes the largest square mode's
     * bound, 3116.
     */
    MODE_2DCODE_DATA_MATRIX_AUTO(0, 0, 1, 3116),
    /**
     * MaxiCode modes 2 and 3 need at least 15 and 12 bytes, so isSizeValid(10) is false for both
     * but true for modes 4 and 5.
     */
    MODE_2DCODE_MAXI_CODE_2(0, 0, 15, 99),
    MODE_2DCODE_MAXI_CODE_3(0, 0, 12, 96),
    MODE_2DCODE_MAXI_CODE_4(0, 0, 1, 93),
    MODE_2DCODE_MAXI_CODE_5(0, 0, 1, 77),
    MODE_2DCODE_PDF417_STANDARD(0, 0, 1, 1850),
    MODE_2DCODE_PDF417_COMPACT(0, 0, 1, 1850),
    /**
     * With no 2D code type chosen, rows and columns are 0 and lengths from 1 to 255 are accepted.
     */
    MODE_2DCODE_NONE(0, 0, 1, 255);

    private final int row;
    private final int col;
    private final int sizeMin;
    private final int sizeMax;

    private Mode2Dcode(int row, int col, int sizeMin, int sizeMax) {
        this.row = row;
        this.col = col;
        this.sizeMin = sizeMin;
        this.sizeMax = sizeMax;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Both bounds are inclusive, so for DATA_MATRIX_10_10 sizes 1 to 6 pass and 0 and 7 fail; rows
     * and columns play no part in the check.
     */
    public boolean isSizeValid(int size) {
        return size >= sizeMin && size <= sizeMax;
    }
}
