package com.brilavik.sdk.mobileprinter;

import java.util.EnumSet;
import java.util.Set;

/**
 * Code page of the printer. The int value is n of ESC t n; the code page is the charset name the
 * text is encoded with.
 */
public enum CharacterSet {

    CODEPAGE_437(0, "IBM437"),
    CODEPAGE_KATAKANA(1, "Shift_JIS"),
    CODEPAGE_850(2, "IBM850"),
    CODEPAGE_860(3, "IBM860"),
    CODEPAGE_863(4, "IBM863"),
    CODEPAGE_865(5, "IBM865"),
    CODEPAGE_857(13, "IBM857"),
    CODEPAGE_737(14, "x-IBM737"),
    CODEPAGE_1252(16, "windows-1252"),
    CODEPAGE_866(17, "IBM866"),
    CODEPAGE_852(18, "IBM852"),
    CODEPAGE_858(19, "IBM00858"),
    CODEPAGE_855(34, "IBM855"),
    CODEPAGE_864(37, "cp864"),
    CODEPAGE_1250(45, "windows-1250"),
    CODEPAGE_1251(46, "windows-1251"),
    CODEPAGE_1253(47, "windows-1253"),
    CODEPAGE_1254(48, "windows-1254");

    /**
     * Code pages that Android's runtime has no charset for. They are encoded through
     * {@link com.brilavik.sdk.mobileprinter.codepage.CustomCharsetProvider}.
     */
    public static final Set<CharacterSet> notsupported = EnumSet.of(CODEPAGE_437, CODEPAGE_850,
            CODEPAGE_860, CODEPAGE_863, CODEPAGE_865, CODEPAGE_857, CODEPAGE_737, CODEPAGE_866,
            CODEPAGE_852, CODEPAGE_858, CODEPAGE_855);

    private final int intValue;
    private final String codePage;

    private CharacterSet(int intValue, String codePage) {
        this.intValue = intValue;
        this.codePage = codePage;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getCodePage() {
        return codePage;
    }
}
