/*
 * Lists one-dimensional barcode symbologies, each with a command value, inclusive payload length
 * and module height bounds, and a validation strategy. isSizeValid checks the length, and
 * isDataValid delegates to the nested Strategy enum. Each Strategy constant tests the payload
 * against its own character rules, logs the first offending byte under TAG and returns false
 * instead of throwing.
 */
package com.brilavik.sdk.mobileprinter;

import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.util.HashSet;
import java.util.Set;

public enum TypeBarcode {
    TYPE_BARCODE_UPC_A(0x41, Strategy.NUMBERS, 11, 12, 1,
            255),
    TYPE_BARCODE_UPC_E(0x42, Strategy.NUMBERS, 11, 12, 1,
            255),
    TYPE_BARCODE_JAN13(0x43, Strategy.NUMBERS, 12, 13, 1,
            255),
    TYPE_BARCODE_JAN8(0x44, Strategy.NUMBERS, 7, 8, 1,
            255),
    TYPE_BARCODE_CODE39(0x45, Strategy.CHARACTERS1, 1, 150, 1,
            255),
    TYPE_BARCODE_ITF(0x46, Strategy.NUMBERS, 2, 150, 1,
            255),
    TYPE_BARCODE_CODABAR(0x47, Strategy.CHARACTERS4, 3, 150, 1,
            255),
    TYPE_BARCODE_CODE128(0x49, Strategy.CHARACTERS3, 2, 150, 1,
            255),
    TYPE_BARCODE_CODE93(0x48, Strategy.CHARACTERS2, 1, 150, 1,
            255),
    /**
     * Both add-on variants share the value 0x57 and differ only in length, 14-15 bytes for ADDON2
     * and 17-18 for ADDON5.
     */
    TYPE_BARCODE_JAN13_ADDON2(0x57, Strategy.NUMBERS, 14, 15, 1,
            255),
    TYPE_BARCODE_JAN13_ADDON5(0x57, Strategy.NUMBERS, 17, 18, 1,
            255),
    /**
     * The GS1 types raise the minimum module height above 1, for example 0x21 (33) here, which
     * matches the lower bound Type2DCode enforces for its GS1 omni-directional height.
     */
    TYPE_BARCODE_GS1_OMNI_DIRECTIONAL(0x4b, Strategy.NUMBERS, 13, 13, 0x21,
            255),
    TYPE_BARCODE_GS1_TRUNCATED(0x4c, Strategy.NUMBERS, 13, 13, 0x0d, 255),
    TYPE_BARCODE_GS1_LIMITED(0x4d, Strategy.NUMBERS, 13, 13, 0x0a, 255),
    /**
     * Uses the CHARACTERS5 set and allows 2..255 bytes.
     */
    TYPE_BARCODE_GS1_EXPANDED(0x4e, Strategy.CHARACTERS5, 2, 255, 0x22, 255),
    ;

    private enum Strategy {
        NUMBERS {
            @Override
            protected boolean checkDataValidity(byte[] data) {
                for (byte x : data) {
                    if (x < '0' || '9' < x) {
                        Logging.e(TAG, "", String.format("invalid char: %02x", x));
                        return false;
                    }
                }
                return true;
            }
        }, CHARACTERS1 {
            // Allows digits, uppercase A-Z and the seven bytes in CHARS_EXTRA, 43 in all, so
            // lowercase letters fail.
            @Override
            protected boolean checkDataValidity(byte[] data) {
                Set<Byte> headerChars = new HashSet<>();
                final byte[] CHARS_EXTRA = { ' ', '$', '%', '+', '-', '.',
                        '/'
                };
                for (byte ch : CHARS_EXTRA) {
                    headerChars.add(ch);
                }
                for (int i = 0; i < 10; i++) {
                    headerChars.add((byte)('0' + i));
                }
                for (char ch = 'A'; ch <= 'Z'; ch++) {
                    headerChars.add((byte)ch);
                }
                for (byte x : data) {
                    if (!headerChars.contains(x)) {
                        Logging.e(TAG, "", String.format("invalid char: %02x", x));
                        return false;
                    }
                }
                return true;
            }
        }, CHARACTERS2 { // ASCII only: bytes above 127 are negative in Java
            @Override
            protected boolean checkDataValidity(byte[] data) {
                for (byte x : data) {
                    if (x < 0) {
                        Logging.e(TAG, "", String.format("invalid char: %02x", x));
                        return false;
                    }
                }
                return true;
            }
        }, CHARACTERS3 { // don't check
            @Override
            protected boolean checkDataValidity(byte[] data) {
                return true;
            }
        }, CHARACTERS4 {
            @Override
            protected boolean checkDataValidity(byte[] data) {
                // The first and last bytes must be A, B, C or D, and every byte between them must
                // come from MID. After the loop i equals data.length - 1, so "A12B" checks A, then
                // 1 and 2, then B. Reading data[0] assumes a non-empty payload.
                int i = 0;
                final byte[] STARTS = { 'A', 'B', 'C', 'D'
                };
                if (data[i] != STARTS[0] && data[i] != STARTS[1]
                        && data[i] != STARTS[2] && data[i] != STARTS[3]) {
                    Logging.e(TAG, "", String.format("invalid start char: %02x", data[i]));
                    return false;
                }
                Set<Byte> cs = new HashSet<>();
                final byte[] MID = { '0', '1', '2', '3', '4', '5', '6',
                        '7', '8', '9', '+', '.', '/', ':', '$', '-'
                };
                for (byte c : MID) {
                    cs.add(c);
                }
                for (i = 1; i < data.length - 1; i++) {
                    if (!cs.contains(data[i])) {
                        Logging.e(TAG, "", String.format("invalid data: %02x", data[i]));
                        return false;
                    }
                }
                if (data[i] != STARTS[0] && data[i] != STARTS[1]
                        && data[i] != STARTS[2] && data[i] != STARTS[3]) {
                    Logging.e(TAG, "", String.format("invalid end char: %02x", data[i]));
                    return false;
                }
                return true;
            }
        }, CHARACTERS5 {
            @Override
            protected boolean checkDataValidity(byte[] data) {
                // Builds the same byte set as the GS1 expanded check in Type2DCode, rebuilt on
                // every call.
                Set<Byte> headerChars = new HashSet<>();
                for (int i = 0; i < 0x03; i++) {
                    headerChars.add((byte)(' ' + i)); // " ", "!", "\""
                }
                for (int i = 0; i < 0x1b; i++) {
                    headerChars.add((byte)('%' + i)); // "%", "&", ..., "?"
                }
                for (int i = 0; i < 0x1A; i++) {
                    headerChars.add((byte)('A' + i)); // "A", "B", "C","D", "E", "F", "G","H", "I", "J", "K","L", "M", "N", "O","P", "Q", "R", "S","T", "U", "V", "W","X", "Y", "Z"
                }
                headerChars.add((byte)0x5F); // "_"
                for (int i = 0; i < 0x1b; i++) {
                    headerChars.add((byte)('a' + i)); // 0x61, 0x62,..., 0x7b
                }
                for (byte b : data) {
                    if (!headerChars.contains(b)) {
                        Logging.e(TAG, "", String.format("invalid char: %02x", b));
                        return false;
                    }
                }
                return true;
            }
        };
        protected abstract boolean checkDataValidity(byte[] data);
    }

    TypeBarcode(int mValue, Strategy strategy, int dataSizeMin,
            int dataSizeMax, int moduleHeightMin, int moduleHeightMax) {
        this.mValue = mValue;
        this.strategy = strategy;
        this.dataSizeMin = dataSizeMin;
        this.dataSizeMax = dataSizeMax;
        this.moduleHeightMin = moduleHeightMin;
        this.moduleHeightMax = moduleHeightMax;
    }

    public int getmValue() {
        return mValue;
    }

    public int getModuleHeightMin() {
        return moduleHeightMin;
    }

    /**
     * Enum constants are shared singletons, so this change is seen by every user of the constant
     * for the rest of the run; the other bounds are final.
     */
    public void setModuleHeightMin(int moduleHeightMin) {
        this.moduleHeightMin = moduleHeightMin;
    }

    public int getModuleHeightMax() {
        return moduleHeightMax;
    }

    /**
     * Both bounds are inclusive, so UPC-A accepts 11 or 12 bytes and GS1 limited exactly 13.
     */
    public boolean isSizeValid(byte[] data) {
        if (data.length < dataSizeMin || data.length > dataSizeMax) {
            return false;
        }
        return true;
    }

    /**
     * Only the characters are checked here, and the length is left to isSizeValid.
     */
    public boolean isDataValid(byte[] data) {
        return strategy.checkDataValidity(data);
    }

    /**
     * Used as the log tag by every Strategy constant.
     */
    private static final String TAG = TypeBarcode.class.getSimpleName();
    private final Strategy strategy;

    private final int mValue;
    private final int dataSizeMin;
    private final int dataSizeMax;
    /**
     * The only non-final bound, changed through setModuleHeightMin.
     */
    private int moduleHeightMin;
    private final int moduleHeightMax;
}
