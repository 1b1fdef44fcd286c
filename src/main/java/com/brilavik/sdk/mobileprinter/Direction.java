package com.brilavik.sdk.mobileprinter;

/**
 * Print direction in page mode; the value is n of ESC T n.
 */
public enum Direction {

    DIRECTION_LEFT_TO_RIGHT(0),
    DIRECTION_BOTTOM_TO_TOP(1),
    DIRECTION_RIGHT_TO_LEFT(2),
    DIRECTION_TOP_TO_BOTTOM(3);

    private final int intValue;

    private Direction(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }
}
