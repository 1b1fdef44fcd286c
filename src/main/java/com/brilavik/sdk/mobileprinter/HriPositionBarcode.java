package com.brilavik.sdk.mobileprinter;

/**
 * Position and font of the human readable interpretation (HRI) of a barcode. The position is n of
 * GS H n (0 none, 1 above, 2 below, 3 both), the size is n of GS f n (0 Font A, 1 Font B).
 */
public enum HriPositionBarcode {

    HRI_BARCODE_NONE(0, 0),
    HRI_BARCODE_TOP_FONT_A(1, 0),
    HRI_BARCODE_BOTTOM_FONT_A(2, 0),
    HRI_BARCODE_FONT_A(3, 0),
    HRI_BARCODE_TOP_FONT_B(1, 1),
    HRI_BARCODE_BOTTOM_FONT_B(2, 1),
    HRI_BARCODE_FONT_B(3, 1);

    private final int position;
    private final int size;

    private HriPositionBarcode(int position, int size) {
        this.position = position;
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }
}
