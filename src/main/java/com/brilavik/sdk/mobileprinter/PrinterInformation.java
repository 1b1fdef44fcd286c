package com.brilavik.sdk.mobileprinter;

import java.util.Arrays;

/**
 * Printer's Information.
 */
public enum PrinterInformation {

    /*!
 * Gets the total capacity of NV memory available for user storage.
 */
    GET_NV_MEM_CAP(new byte[] { }, true, false),

    /*!
 * Gets the remaining capacity of NV memory available for user storage.
 */
    GET_NV_MEM_REM_CAP(new byte[] { }, true, false),

    /*!
 * Gets the keycode of NV memory available for user storage.
 */
    GET_NV_MEM_KEYCODE_LIST(new byte[] { }, false, true),

    /*!
 * Gets the remaining capacity available for user file storage.
 */
    GET_REM_USER_MEM_CAP(new byte[] { CMD_BYTE.DC2.getByte(), (byte)0x2A, (byte)0x32 }, true, false),

    /*!
 * Gets the remaining capacity available for user file storage after defragmentation.
 */
    GET_REM_USER_MEM_CAP_DEFRAG(new byte[] { CMD_BYTE.DC2.getByte(), (byte)0x2A, (byte)0x36 }, true, false),

    /*!
 * Gets the supported function set response.
 */
    GET_FUNC_SET_RESP(new byte[] { CMD_BYTE.DC2.getByte(), (byte)0x6C, (byte)0x00 }, false, false),

    /*!
    * Gets printer model ID.
    */
    GET_PRN_ID_MODEL(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x01 }, true, false),

    /*!
    * Gets printer type.
    */
    GET_PRN_ID_TYPE(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x02 }, true, false),

    /*!
    * Gets printer's ROM version.
    */
    GET_PRN_ID_ROM_VER(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x03 }, true, false),

    /*!
    * Gets printer's main firmware version.
    */
    GET_PRN_ID_FIRM_VER_MAIN(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x41 }, false, true),

    /*!
    * Gets printer manufacturer name.
    */
    GET_PRN_ID_MFR(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x42 }, false, true),

    /*!
    * Gets printer model name.
    */
    GET_PRN_ID_MODEL_NAME(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x43 }, false, true),

    /*!
    * Gets the firmware version of printer's boot.
    */
    GET_PRN_ID_FIRM_VER_BOOT(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x61 }, false, true),

    /*!
    * Gets the checksum of printer's boot firmware.
    */
    GET_PRN_ID_FIRM_CHECKSUM_BOOT(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x62 }, true, false),

    /*!
    * Gets the checksum of printer's main firmware .
    */
    GET_PRN_ID_FIRM_CHECKSUM_MAIN(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x63 }, true, false),

    /*!
    * Gets compound checksum of printer's boot and main firmware .
    */
    GET_PRN_ID_FIRM_CHECKSUM(new byte[] { CMD_BYTE.GS.getByte(), (byte)0x49, (byte)0x64 }, true, false),

    /*!
 * Gets the total number of line feed counted after starting operation of the printer.
 */
    GET_MAINT_NUM_FEED_LINE(new byte[] { }, true, false),

    /*!
 * Gets the cumulative number of head dots counted after starting operation of the printer.
 */
    GET_MAINT_NUM_HEAD_ACTIVE(new byte[] { }, true, false),

    /*!
 * Gets the cumulative number of drive time counted after starting operation of the printer.
 */
    GET_MAINT_DRIVE_TIME(new byte[] { }, true, false),

    /*!
 * Gets the cumulative total of the total number of line feeds counted after starting operation of the printer.
 */
    GET_MAINT_NUM_FEED_LINE_INTEGRATION(new byte[] { }, true, false),

    /*!
 * Gets the cumulative total of the cumulative number of head dots counted after starting operation of the printer.
 */
    GET_MAINT_NUM_HEAD_ACTIVE_INTEGRATION(new byte[] { }, true, false),

    /*!
 * Gets the cumulative total of the cumulative number of drive time counted after starting operation of the printer.
 */
    GET_MAINT_DRIVE_TIME_INTEGRATION(new byte[] { }, true, false),

    /*!
 * Gets the checksum of the 24x24 dot Kanji font.
 */
    GET_HFONT_24_CHECKSUM(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x00, (byte)0xFF, 0x03 }, true, false),

    /*!
 * Gets the ID of the 24x24 dot Kanji font.
 */
    GET_HFONT_24_ID(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x00, (byte)0xFF, (byte)0x06 }, false, true),

    /*!
 * Gets the internal characters of the 24x24 dot Kanji font.
 */
    GET_HFONT_24_INT_CHAR(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x00, (byte)0xFF, (byte)0x07 }, false, true),

    /*!
 * Gets the checksum of the 16x16 dot Kanji font.
 */
    GET_HFONT_16_CHECKSUM(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x01, (byte)0xFF, 0x03 }, true, false),

    /*!
 * Gets the ID of the 16x16 dot Kanji font.
 */
    GET_HFONT_16_ID(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x01, (byte)0xFF, (byte)0x06 }, false, true),

    /*!
 * Gets the internal characters of the 16x16 dot Kanji font.
 */
    GET_HFONT_16_INT_CHAR(new byte[] { CMD_BYTE.ESC.getByte(), (byte)0x79, (byte)0x01, (byte)0xFF, (byte)0x07 }, false, true),

    /*!
    * Gets the language setting of the font.
    */
    GET_FFONT_LANG(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x00 }, false, true),

    /*!
    * Gets the standard designating information.
    */
    GET_FFONT_STANDARD(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x01 }, false, true),

    /*!
    * Gets the company name of the bitmap font.
    */
    GET_FFONT_COMPANY(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x02 }, false, true),

    /*!
    * Gets the checksum of the bitmap font data.
    */
    GET_FFONT_CHECKSUM(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x03 }, true, false),

    /*!
    * Gets the size of the bitmap font data.
    */
    GET_FFONT_DATA_SIZE(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x04 }, true, false),

    /*!
    * Gets the ROM ID of the bitmap font data.
    */
    GET_FFONT_ROM_ID(new byte[] { CMD_BYTE.FS.getByte(), (byte)0x49, (byte)0x00, (byte)0x00, (byte)0x05 }, true, false);

    /** command */
    private final byte[] command;

    /** Supported information */
    private final boolean number;
    private final boolean string;

    PrinterInformation(byte[] command, boolean number, boolean string) {
        this.command = command;
        this.number = number;
        this.string = string;
    }

    public byte[] getCommand() {
        return command;
    }

    public boolean hasNumber() {
        return number;
    }

    public boolean hasString() {
        return string;
    }

    public enum CMD_BYTE {
        ESC((byte)0x1B),
        LF((byte)0x0A),
        FF((byte)0x0C),
        GS((byte)0x1D),
        DC2((byte)0x12),
        HT((byte)0x09),
        CAN((byte)0x18),
        SP((byte)0x20),
        NUL((byte)0x00),
        FS((byte)0x1C),
        DLE((byte)0x10),
        DC4((byte)0x14),
        RS((byte)0x1E),
        DC3((byte)0x13);

        private final byte val;
        CMD_BYTE(byte val) {
            this.val = val;
        }
        public byte getByte() {
            return val;
        }
    }

    public static final byte HEX_CODE_RES_HEAD = (byte)0x0E;
    public static final byte HEX_CODE_RES_TAIL = (byte)0x00;
    public static final byte HEX_CODE_UPPER_BITS = (byte)0xF0;
    public static final byte HEX_CODE_LOWER_BITS = (byte)0xE0;

    public static final byte STR_RESPONSE_HEAD = (byte)0x02;
    public static final byte STR_RESPONSE_TAIL = (byte)0x00;

    public static byte[] handleHexCodeResponse(byte[] data) {
        byte[] array = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            if (data[i] == HEX_CODE_RES_HEAD) {
                int len = handleHexCodeResponse(data, array);
                if (len > 0) {
                    return Arrays.copyOf(array, len);
                } else {
                    break;
                }
            } else if (data[i] == STR_RESPONSE_HEAD) {
                int len = handleStringResponse(data, array);
                if (len > 0) {
                    return Arrays.copyOf(array, len);
                } else {
                    break;
                }
            }
        }
        return null;
    }

    private static int handleHexCodeResponse(byte[] data, byte[] pResponseArray) {
        int index_h = -1;
        int index_t = -1;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == HEX_CODE_RES_HEAD) {
                index_h = i;
            } else if (data[i] == HEX_CODE_RES_TAIL) {
                if (index_h > -1) {
                    index_t = i;
                    break;
                }
            }
        }

        if (index_t == index_h) {
            return 0;
        }

        // data check
        if (pResponseArray.length < ((index_t - index_h - 1) / 2)) {
            return -1;
        }

        int res_index = 0;
        index_h++; // skip HEX_CODE_RES_HEAD
        // each byte arrives as a lower nibble (0xE_) followed by an upper nibble (0xF_)
        for (int i = index_h; i < index_t; i++) {
            if ((byte) (data[i] & 0xF0) == HEX_CODE_LOWER_BITS) {
                pResponseArray[res_index] = (byte) (data[i] & 0x0F);
            } else if ((byte) (data[i] & 0xF0) == HEX_CODE_UPPER_BITS) {
                pResponseArray[res_index] |= (byte) ((data[i] & 0x0F) << 4);
                res_index++;
            }
        }
        return res_index;
    }

    public static int handleNumberResponse(byte[] data) {
        int response_number = 0;
        int x = 0;

        byte[] array = new byte[data.length];
        int len = handleHexCodeResponse(data, array);

        // little endian
        for (int i = 0; i < len; i++) {
            int digit = 1;
            for (int j = 0; j < x; j++) {
                digit *= 256;
            }
            response_number += ((int) array[i] & 0xFF) * digit;
            x++;
        }

        if (len == 0) {
            response_number = -1;
        }
        return response_number;
    }

    public static String handleStringResponse(byte[] data) {
        byte[] array = new byte[data.length];
        int len = handleStringResponse(data, array);

        if(len == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < len; i++) {
            builder.append((char)array[i]);
        }
        return builder.toString();
    }

    private static int handleStringResponse(byte[] data, byte[] pResponseArray) {
        int index_h = -1;
        int index_t = -1;

        for (int i = 0; i < data.length; i++) {
            if (data[i] == STR_RESPONSE_HEAD) {
                index_h = i;
            } else if (data[i] == STR_RESPONSE_TAIL) {
                if (index_h > -1) {
                    index_t = i;
                    break;
                }
            }
        }

        if (index_t == index_h) {
            return 0;
        }

        int res_index = 0;
        index_h++; // remove STR_RESPONSE_HEAD header
        for (int i = index_h; i < index_t; i++) {
            pResponseArray[res_index] = data[i];
            res_index++;
        }
        return res_index;
    }

}
