package com.brilavik.sdk.mobileprinter;

/**
 * Alignment of the following text in standard mode.
 */
public enum Alignment {

    ALIGN_LEFT,
    ALIGN_CENTER,
    ALIGN_RIGHT;
}
