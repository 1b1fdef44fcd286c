/*
 * Builds raw printer command byte sequences for seven two-dimensional symbologies, with one enum
 * constant per symbology and each constant overriding generateCmd. Each override appends bytes to
 * a list, checks its own subset of the arguments, and throws IllegalStateException on a bad value
 * before anything is returned. The finished list is copied into an array by getBytes. Shared
 * helpers resolve the default module size and test payload bytes against digit, alphanumeric or
 * GS1 expanded character sets, logging the offending byte before throwing. The constants read
 * different arguments: only PDF417 reads row, and Data Matrix takes its dimensions from mode.
 */
package com.brilavik.sdk.mobileprinter;

import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public enum Type2DCode {
    /**
     * Emits a module-size command (DC2 0x3b) and then a single GS 0x70 command. After its 0x01
     * selector come the model, the error correction byte, two fixed bytes, a two-byte length and
     * the payload.
     */
    TYPE_2DCODE_QR_CODE(-1, -1) {       /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            ans.add((byte)0x3b); // 59
            ans.add((byte)getModuleSize(this, moduleSize));
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            ans.add((byte)0x01);
            switch (mode) {
            case MODE_2DCODE_QR_CODE_MODEL1:
                ans.add((byte)0x01);
                break;
            case MODE_2DCODE_QR_CODE_MODEL2:
                ans.add((byte)0x02);
                break;
            default:
                throw new IllegalStateException("mode is invalid: " + mode);
            }
            switch (errCorrect) {
            case ERR_CORRECTION_2DCODE_QR_CODE_L:
            case ERR_CORRECTION_2DCODE_QR_CODE_M:
            case ERR_CORRECTION_2DCODE_QR_CODE_Q:
            case ERR_CORRECTION_2DCODE_QR_CODE_H:
                // Only the four QR levels reach this line, and their getValue byte is written
                // directly, so changing those values changes the command.
                ans.add(errCorrect.getValue());
                break;
            default:
                throw new IllegalStateException("errCorrect is invalid: "
                        + errCorrect);
            }
            ans.add((byte)0x00);
            ans.add((byte)0x4d); // 77
            // The length is sent low byte first: a 300-byte payload gives 300 % 256 = 44, then 300
            // / 256 = 1.
            ans.add((byte)(data.length % 0x100));
            ans.add((byte)(data.length / 0x100));
            for (byte x : data) {
                ans.add(x);
            }
            return getBytes(ans);
        }
    }, TYPE_2DCODE_PDF417(-1, -1) {     /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            List<Byte> ans = new LinkedList<>();
            // The cap is checked before any byte is added, against the raw getValue. For DEFAULT
            // this is that constant's own value, not the 4 that getModuleSize substitutes on the
            // next lines.
            if (moduleSize.getValue() > ModuleSize2Dcode.MODULE_SIZE_2DCODE_8
                    .getValue()) {
                throw new IllegalStateException("moduleSize is invalid: "
                        + moduleSize);
            } else {
                ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
                ans.add((byte)0x6e); // 110
                ans.add((byte)getModuleSize(this, moduleSize));
                ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
                ans.add((byte)0x6f); // 111
                // Both bounds fit in a signed byte, so the cast keeps the value unchanged.
                if (moduleHeight >= 2 && moduleHeight <= 127) {
                    ans.add((byte)moduleHeight);
                } else {
                    throw new IllegalStateException("moduleHeight is invalid: "
                            + moduleHeight);
                }
                // The bytes after GS 0x70 0x00 follow a fixed order: mode, error correction, row,
                // column, length, then data.
                ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
                ans.add((byte)0x70); // 112
                ans.add((byte)0x00);
                switch (mode) {
                case MODE_2DCODE_PDF417_STANDARD:
                    ans.add((byte)0x00);
                    break;
                case MODE_2DCODE_PDF417_COMPACT:
                    ans.add((byte)0x01);
                    break;
                default:
                    throw new IllegalStateException("mode is invalid: " + mode);
                }
                // The test compares raw byte values, so it accepts any ErrorCorrect2Dcode whose
                // value falls between those of PDF417_0 and PDF417_8 inclusive.
                if (errCorrect.getValue() >= ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_0
                        .getValue()
                        && ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_8
                                .getValue() >= errCorrect.getValue()) {
                    ans.add(errCorrect.getValue());
                } else {
                    throw new IllegalStateException("errCorrect is invalid: "
                            + errCorrect);
                }
                // A row of 1 or 2 throws, while the automatic value 0 passes. Columns likewise
                // allow 0 alongside 1..30.
                if ((row >= 3 && row <= 90) || row == PDF417_ROW_AUTO) {
                    ans.add((byte)row);
                } else {
                    throw new IllegalStateException("row is invalid: " + row);
                }
                if ((col >= 1 && col <= 30) || col == PDF417_COLUMN_AUTO) {
                    ans.add((byte)col);
                } else {
                    throw new IllegalStateException("col is invalid: " + col);
                }
                // The length uses the same low-then-high order as QR, with no fixed bytes between
                // the column and the length.
                ans.add((byte)(data.length % 0x100));
                ans.add((byte)(data.length / 0x100));
                for (byte x : data) {
                    ans.add(x);
                }
                return getBytes(ans);
            }
        }
    }, TYPE_2DCODE_DATA_MATRIX(-1, -1) { /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            ans.add((byte)0x3b); // 59
            ans.add((byte)getModuleSize(this, moduleSize));
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            // The symbol rows and columns come from mode.getRow and mode.getCol, not from the row
            // and col arguments. Each is cast to one byte with no range check.
            ans.add((byte)0x02);
            ans.add((byte)0x00);
            ans.add((byte)mode.getRow());
            ans.add((byte)mode.getCol());
            ans.add((byte)(data.length % 0x100));
            ans.add((byte)(data.length / 0x100));
            for (byte x : data) {
                ans.add(x);
            }
            return getBytes(ans);
        }
    }, TYPE_2DCODE_MAXI_CODE(-1, -1) {   /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            // MaxiCode sends no module-size command. Modes 2 and 3 take a fixed-length header from
            // the first payload bytes, and ignore ends equal to that header length.
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            ans.add((byte)0x03);
            // number of leading bytes sent before the length field
            int ignore = 0;
            switch (mode) {
            case MODE_2DCODE_MAXI_CODE_2:
                ans.add((byte)0x02);
                // In mode 2 the first 15 bytes must be digits; checkIsDigit throws if the data is
                // shorter than 15 bytes.
                checkIsDigit(data, 0, 15);
                for (int i = 0; i < 15; i++, ignore++) {
                    ans.add(data[ignore]);
                }
                break;
            case MODE_2DCODE_MAXI_CODE_3:
                ans.add((byte)0x03);
                // In mode 3 the header is 6 digits followed by 6 ASCII letters or digits, 12 bytes
                // in total.
                checkIsDigit(data, 0, 6);
                checkIsDigitOrCharacter(data, 6, 6);
                for (int i = 0; i < 12; i++, ignore++) {
                    ans.add(data[ignore]);
                }
                break;
            case MODE_2DCODE_MAXI_CODE_4:
                ans.add((byte)0x04);
                break;
            case MODE_2DCODE_MAXI_CODE_5:
                ans.add((byte)0x05);
                break;
            default:
                throw new IllegalStateException("mode is invalid: " + mode);
            }
            // For example, 20 bytes in mode 2 leave ignore at 15, so the length byte is 5 and
            // bytes 15..19 follow. The length here is one byte, unlike QR and PDF417.
            ans.add((byte)(data.length - ignore));
            for (int i = ignore; i < data.length; i++) {
                ans.add(data[i]);
            }
            return getBytes(ans);
        }
    }, TYPE_2DCODE_GS1_STACKED(13, 13) { /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            // Every payload byte must be an ASCII digit. The 13-byte bounds of this constant are
            // not checked inside generateCmd.
            checkIsDigit(data);
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            ans.add((byte)0x3b); // 59
            ans.add((byte)getModuleSize(this, moduleSize));
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            ans.add((byte)0x04);
            ans.add((byte)0x00);
            ans.add((byte)data.length);
            for (byte x : data) {
                ans.add(x);
            }
            return getBytes(ans);
        }
    }, TYPE_2DCODE_GS1_OMNI_DIRECTIONAL(13, 13) { /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            checkIsDigit(data);
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            ans.add((byte)0x3b); // 59
            ans.add((byte)getModuleSize(this, moduleSize));
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            ans.add((byte)0x04);
            ans.add((byte)0x01);
            // A module height byte sits between the 0x01 selector and the length. Heights above
            // 127 become negative Java bytes but keep their unsigned bit pattern.
            if (moduleHeight >= 33 && moduleHeight <= 255) {
                ans.add((byte)moduleHeight);
            } else {
                throw new IllegalStateException("moduleHeight is invalid: "
                        + moduleHeight);
            }
            ans.add((byte)data.length);
            for (byte x : data) {
                ans.add(x);
            }
            return getBytes(ans);
        }
    }, TYPE_2DCODE_GS1_EXPANDED_STACKED(1, 255) { /* dataSizeReference */
        @Override
        public byte[] generateCmd(byte[] data, Mode2Dcode mode,
                ModuleSize2Dcode moduleSize, int moduleHeight, int col,
                int row, ErrorCorrect2Dcode errCorrect)
                throws IllegalStateException {
            // The payload is checked against the GS1 expanded character set before any command
            // byte is built.
            checkIsGs1ExpandedData(data);
            List<Byte> ans = new LinkedList<>();
            ans.add(PrinterInformation.CMD_BYTE.DC2.getByte());
            ans.add((byte)0x3b); // 59
            ans.add((byte)getModuleSize(this, moduleSize));
            ans.add(PrinterInformation.CMD_BYTE.GS.getByte());
            ans.add((byte)0x70); // 112
            ans.add((byte)0x04);
            ans.add((byte)0x02);
            // The column count must be even and within 2..20, so 2, 4, ..., 20 pass and an odd
            // value such as 5 throws.
            if (col >= 2 && col <= 20 && col % 2 == 0) {
                ans.add((byte)col);
            } else {
                throw new IllegalStateException("col is invalid: " + col);
            }
            // The one-byte length field matches the upper data bound of 255 given to this
            // constant.
            ans.add((byte)data.length);
            for (byte x : data) {
                ans.add(x);
            }
            return getBytes(ans);
        }
    };

    /**
     * Returns the complete command for one symbol. Each constant throws IllegalStateException for
     * an argument outside its accepted range and reads only the arguments its symbology uses.
     */
    public abstract byte[] generateCmd(byte[] data, Mode2Dcode mode,
            ModuleSize2Dcode moduleSize, int moduleHeight, int col, int row,
            ErrorCorrect2Dcode errCorrect) throws IllegalStateException;

    /**
     * Lies within the 2..127 module height range that PDF417 accepts.
     */
    public static final int PDF417_MODULE_HEIGHT_DEFAULT = 10;
    /**
     * Zero is written as-is into the PDF417 row or column byte and passes those range checks.
     */
    public static final int PDF417_ROW_AUTO = 0x00;
    public static final int PDF417_COLUMN_AUTO = 0x00;

    Type2DCode(int datasizeMin, int datasizeMax) {
        this.datasizeMin = datasizeMin;
        this.datasizeMax = datasizeMax;
    }

    /**
     * The bounds are inclusive, so GS1 stacked and omni-directional accept exactly 13 and GS1
     * expanded stacked accepts 1..255.
     */
    public boolean isSizeValid(int size) {
        return size >= datasizeMin && size <= datasizeMax;
    }

    /**
     * Resolves DEFAULT to 4 for PDF417 and to 6 for every other type; any other size passes
     * through as its getValue.
     */
    public static int getModuleSize(Type2DCode type,
            ModuleSize2Dcode moduleSize) {
        if (moduleSize == ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT) {
            if (type == TYPE_2DCODE_PDF417) {
                return 4;
            } else {
                return 6;
            }
        } else {
            return moduleSize.getValue();
        }
    }

    /**
     * Copies the accumulated bytes in order into a new array of the same size; an empty list
     * yields an empty array.
     */
    private static byte[] getBytes(List<Byte> bytes) {
        byte[] ans = new byte[bytes.size()];
        for (int i = 0; i < ans.length; i++) {
            ans[i] = bytes.get(i);
        }
        return ans;
    }

    /**
     * Tests the whole payload, and an empty array passes because the loop has nothing to test.
     */
    private static void checkIsDigit(byte[] data) throws IllegalStateException {
        checkIsDigit(data, 0, data.length);
    }

    /**
     * Checks data from index ignore for length bytes. Data shorter than ignore + length is
     * rejected.
     */
    private static void checkIsDigit(byte[] data, int ignore, int length)
            throws IllegalStateException {
        String tag = Type2DCode.class.getSimpleName();
        int lengthEnd = ignore + length;
        if (data.length < ignore + length) {
            throw new IllegalStateException("Data is shorter than " + lengthEnd + " bytes: " + data.length);
        }
        // Only the first bad byte is logged and reported, with its index and hex value. The length
        // failure above throws without logging.
        for (int i = ignore; i < lengthEnd; i++) {
            if (!checkIsDigit(data[i])) {
                String message = String.format("Invalid data at index %d: %02x",
                        i, data[i]);
                Logging.e(tag, "", message);
                throw new IllegalStateException(message);
            }
        }
    }

    /**
     * Accepts only ASCII A-Z, a-z and 0-9 within the range.
     */
    private static void checkIsDigitOrCharacter(byte[] data, int ignore,
            int length) throws IllegalStateException {
        // The allowed set of 26 uppercase, 26 lowercase and 10 digit bytes is rebuilt on each
        // call.
        Set<Byte> headerChars = new HashSet<>();
        String tag = Type2DCode.class.getSimpleName();
        int lengthEnd = ignore + length;
        if (data.length < ignore + length) {
            throw new IllegalStateException("Data is shorter than " + lengthEnd + " bytes: " + data.length);
        }
        for (int i = 0; i < 26; i++) {
            headerChars.add((byte)('A' + i));
        }
        for (int i = 0; i < 26; i++) {
            headerChars.add((byte)('a' + i));
        }
        for (int i = 0; i <= 9; i++) {
            headerChars.add((byte)('0' + i));
        }
        // Unlike checkIsDigit, the message gives the bad byte but not its index.
        for (int i = ignore; i < lengthEnd; i++) {
            if (!headerChars.contains(data[i])) {
                String message = String.format("invalid char: %02x", data[i]);
                Logging.e(tag, "", message);
                throw new IllegalStateException(message);
            }
        }
    }

    private static void checkIsGs1ExpandedData(byte[] data)
            throws IllegalStateException {
        // Allowed bytes are 0x20-0x22, 0x25-0x3F, 0x41-0x5A, 0x5F and the 27 bytes from 0x61.
        // Every payload byte is tested, and an empty payload passes.
        Set<Byte> headerChars = new HashSet<>();
        String tag = Type2DCode.class.getSimpleName();
        for (int i = 0; i < 0x03; i++) {
            headerChars.add((byte)(' ' + i)); // 0x20 " ", "!", "\""
        }
        for (int i = 0; i < 0x1b; i++) {
            headerChars.add((byte)('%' + i)); // 0x25 "%", "&", ..., "?"
        }
        for (int i = 0; i < 0x1A; i++) {
            headerChars.add((byte)('A' + i)); // 0x41 "A", "B", ..., "Z"
        }
        headerChars.add((byte)'_'); // 0x5F "_"
        for (int i = 0; i < 0x1b; i++) {
            headerChars.add((byte)('a' + i)); // 0x61
        }
        for (byte b : data) {
            if (!headerChars.contains(b)) {
                String message = String.format("invalid char: %02x", b);
                Logging.e(tag, "", message);
                throw new IllegalStateException(message);
            }
        }
    }

    /**
     * Compares against the ASCII codes of '0' and '9', so negative bytes (above 0x7F unsigned)
     * fail.
     */
    private static boolean checkIsDigit(byte x) {
        return '0' <= x && x <= '9';
    }

    // -1 when no data size applies
    private final int datasizeMin;
    /**
     * Inclusive upper bound, read only by isSizeValid.
     */
    private final int datasizeMax;
}
