/*
 * Selects whether printed images get error-diffusion dithering; each constant carries an int code
 * (0 off, 1 on) returned by getValue.
 */
package com.brilavik.sdk.mobileprinter;

/**
 * 印刷する画像の誤差拡散処理を指定する
 *
 */
public enum Dithering {
    /** ディザリング(ErrorDiffusion)処理を無効とする */
    DITHERING_DISABLE(0),
    /** ディザリング(ErrorDiffusion)処理を有効とする */
    DITHERING_ERRORDIFFUSION(1);

    Dithering(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    private int mValue;
}
