/*
 * Decides a file's format from its first bytes or first text line, counts brace-delimited blocks
 * in a text file, and turns Android bitmaps into packed one-bit-per-pixel raster data. Each file
 * check opens its own stream, closes it in a finally block through the shared close helpers, and
 * reports read failures as a PrinterException with ERR_ACCESS. getRasterBitImage sets a bit only
 * for pixels whose RGB is exactly zero, so passing it the output of getMonoChromeImage, which
 * forces every pixel to pure black or white, makes the raster match the thresholded image.
 */
package com.brilavik.sdk.mobileprinter.utility;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.PrinterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Locale;

public class FileUtil {

    /**
     * Charset name handed to InputStreamReader by both text-reading methods.
     */
    public static final String ENCODE_UTF8 = "UTF8";

    private static final byte[] FILE_HEADER_BMP = { 0x42, 0x4d };
    private static final String[] FILE_HEADER_HTML = new String[] { "<!DOCTYPE", "<HTML" };
    private static final byte[] FILE_HEADER_JPEG = { (byte) 0xff, (byte) 0xd8 };
    private static final byte[] FILE_HEADER_PNG = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };

    /**
     * Reads the first size bytes with a single read call and compares them one by one with
     * fileHeader, so size must not exceed fileHeader.length. If that read returns fewer than size
     * bytes, for example a one-byte file checked against the eight-byte PNG header, the result is
     * false rather than an error.
     */
    private static boolean checkImageFile(File file, byte[] fileHeader, int size) throws PrinterException {
        boolean isImg = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buf = new byte[size];
            if (fis.read(buf) == size) {
                boolean isFormat = true;
                for (int i = 0; i < size; i++) {
                    if (buf[i] != fileHeader[i]) {
                        isFormat = false;
                        break;
                    }
                }
                isImg = isFormat;
            }
        } catch (IOException e) {
            // A missing file also lands here, since FileNotFoundException is an IOException.
            throw new PrinterException(ErrorCode.ERR_ACCESS, "File is used.");
        } finally {
            closeStream(fis);
        }
        return isImg;
    }

    public static boolean checkBmpFile(File file) throws PrinterException {
        return checkImageFile(file, FILE_HEADER_BMP, FILE_HEADER_BMP.length);
    }

    public static boolean checkJpegFile(File file) throws PrinterException {
        return checkImageFile(file, FILE_HEADER_JPEG, FILE_HEADER_JPEG.length);
    }

    public static boolean checkPngFile(File file) throws PrinterException {
        return checkImageFile(file, FILE_HEADER_PNG, FILE_HEADER_PNG.length);
    }

    /**
     * Only the first line is examined, upper-cased with an English locale so that "<!doctype
     * html>" or "<html lang=...>" match the upper-case prefixes. An empty file makes readLine
     * return null and the result false.
     */
    public static boolean checkHtmlFile(File file) throws PrinterException {
        boolean isHtml = false;

        FileInputStream fis = null;
        InputStreamReader is = null;
        BufferedReader reader = null;
        try {
            try {
                fis = new FileInputStream(file);
                is = new InputStreamReader(fis, ENCODE_UTF8);
                reader = new BufferedReader(is);
                String buf = reader.readLine();
                if (buf != null) {
                    buf = buf.toUpperCase(Locale.ENGLISH);
                    for (int i = 0; i < FILE_HEADER_HTML.length; i++) {
                        if (buf.startsWith(FILE_HEADER_HTML[i])) {
                            isHtml = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(ErrorCode.ERR_ACCESS, "File is used.");
            }
        } finally {
            // Each close helper accepts null, so a failure after only some objects were created
            // still closes whatever was opened.
            closeReader(reader);
            closeReader(is);
            closeStream(fis);
        }
        return isHtml;
    }

    /**
     * Counts every '{' in the file as one block while tagNum tracks the current nesting depth. The
     * result is -1 when the braces do not balance. For example, "a{b{c}}d{}" gives 3, and "{"
     * alone gives -1.
     */
    public static int countStyleNum(File file) throws PrinterException {
        int styleNum = 0;
        FileInputStream fis = null;
        InputStreamReader is = null;
        BufferedReader reader = null;
        try {
            int ch;
            int tagNum = 0;
            try {
                fis = new FileInputStream(file);
                is = new InputStreamReader(fis, ENCODE_UTF8);
                reader = new BufferedReader(is);
                while ((ch = reader.read()) != -1) {
                    if (ch == '{') {
                        styleNum++;
                        tagNum++;
                    } else if (ch == '}') {
                        tagNum--;
                        // The first '}' with no open '{' stops the scan, and because the depth
                        // stays at -1 the result is -1 even if later braces would balance.
                        if (tagNum < 0) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw new PrinterException(ErrorCode.ERR_ACCESS, "File is used.");
            }
            if (tagNum != 0) {
                styleNum = -1;
            }
        } finally {
            closeReader(reader);
            closeReader(is);
            closeStream(fis);
        }
        return styleNum;
    }

    /**
     * Closes quietly, so cleanup in a finally block never replaces the exception already being
     * thrown.
     */
    public static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore IOException
            }
        }
    }

    public static void closeStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore IOException
            }
        }
    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                // ignore IOException
            }
        }
    }

    /**
     * A null bitmap is rejected. An immutable bitmap is first copied to a mutable RGB_565 bitmap,
     * so the caller's bitmap is left unchanged and a different object is returned. A mutable
     * bitmap is modified in place and returned.
     */
    public static Bitmap getMonoChromeImage(Bitmap img) throws PrinterException {
        int width;
        int height;
        int[] pixels;
        int color;
        int pR, pG, pB, pAVG;

        if (img == null) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File is empty.");
        }
        if (!img.isMutable()) {
            img = img.copy(Bitmap.Config.RGB_565, true);
        }
        try {
            width = img.getWidth();
            height = img.getHeight();
            pixels = new int[width * height];
            img.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int index = y * width + x;
                    color = pixels[index];

                    pR = Color.red(color);
                    pG = Color.green(color);
                    pB = Color.blue(color);
                    // Uses integer division and a threshold of 128. For example, (200,100,60)
                    // averages 120 and becomes black, while (130,130,130) averages 130 and becomes
                    // white. Color.rgb produces opaque colours, so any alpha is dropped.
                    pAVG = (pR + pG + pB) / 3;

                    pAVG = pAVG < 128 ? 0 : 255;

                    pixels[index] = Color.rgb(pAVG, pAVG, pAVG);
                }
            }
            img.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IllegalStateException e) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        } catch (IllegalArgumentException e) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }
        return img;
    }

    /**
     * Produces rows of ceil(width/8) bytes, concatenated from top to bottom. For example, width 10
     * and height 3 give 2 bytes per row and 6 bytes in total.
     */
    public static byte[] getRasterBitImage(Bitmap bitmap) throws PrinterException {

        if (bitmap == null) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }

        byte[] rasterImage;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int pixels[] = new int[width * height];

        try {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IllegalArgumentException e) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File type not support!");
        }

        int lineBytesCount = width / 8 + (width % 8 != 0 ? 1 : 0);
        rasterImage = new byte[lineBytesCount * height];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            byte[] data = createRowBitData(pixels, width, y);
            System.arraycopy(data, 0, rasterImage, offset, data.length);
            offset += data.length;
        }
        return rasterImage;
    }

    /**
     * Packs row y into bytes, with the leftmost pixel in the most significant bit. rowLen is
     * clamped to the array length so the last row cannot read past its end.
     */
    private static byte[] createRowBitData(int[] pixels, int width, int y) {
        int count = width / 8 + (width % 8 != 0 ? 1 : 0);
        byte[] rowBitData = new byte[count];
        int rowLen = width * (y + 1);
        if (pixels.length < rowLen) {
            rowLen = pixels.length;
        }
        int adjust = 0;
        int bitCount = width % 8;
        if (bitCount != 0) {
            adjust = 8 - bitCount;
        }
        int pixelsIdx = width * y;
        // The main loop runs only while a full group of eight pixels remains. For width 10 it runs
        // once per row and leaves 2 pixels for the tail.
        int rowToBitCount = rowLen - 7;
        byte pixel;
        count = 0;
        int idx = pixelsIdx;
        for (; idx < rowToBitCount; idx += 8) {
            pixel = 0;
            // Masking off the alpha byte means any pixel whose RGB is zero sets its bit, even if
            // it is fully transparent.
            if ((pixels[idx] & 0x00FFFFFF) == 0) {
                pixel += 0x0080;
            }
            if ((pixels[idx + 1] & 0x00FFFFFF) == 0) {
                pixel += 0x0040;
            }
            if ((pixels[idx + 2] & 0x00FFFFFF) == 0) {
                pixel += 0x0020;
            }
            if ((pixels[idx + 3] & 0x00FFFFFF) == 0) {
                pixel += 0x0010;
            }
            if ((pixels[idx + 4] & 0x00FFFFFF) == 0) {
                pixel += 0x0008;
            }
            if ((pixels[idx + 5] & 0x00FFFFFF) == 0) {
                pixel += 0x0004;
            }
            if ((pixels[idx + 6] & 0x00FFFFFF) == 0) {
                pixel += 0x0002;
            }
            if ((pixels[idx + 7] & 0x00FFFFFF) == 0) {
                pixel += 0x0001;
            }
            rowBitData[count++] = pixel;
        }
        // Shifts the leftover pixels in, then moves them up to the high bits. For width 10 with
        // both leftover pixels black, this gives 0b11 shifted left by 6, which is 0xC0, and the
        // low six padding bits stay zero.
        if (adjust > 0) {
            pixel = 0;
            for (; idx < rowLen; idx++) {
                pixel = (byte) (pixel << 1);
                if ((pixels[idx] & 0x00FFFFFF) == 0) {
                    pixel++;
                }
            }
            pixel = (byte) ((pixel << adjust) & 0x00FF);
            rowBitData[count++] = pixel;
        }
        return rowBitData;
    }
}
