package com.brilavik.sdk.mobileprinter.utility;

import java.io.ByteArrayOutputStream;

/**
 * Run-length encodes raster image data line by line. Each line is a sequence of runs: a count
 * byte n from 0 to 127 followed by n + 1 literal bytes, or a count byte from -1 to -127 (0xFF to
 * 0x81) followed by one byte repeated 1 - n times. Runs never cross a line, so the stream expands
 * to exactly the raster.
 */
public class RLETool {

    private static final int MAX_RUN = 128;

    private final byte[] raster;
    private final int bytesPerLine;
    private byte[] compressedData;

    /**
     * @param raster 1 bit a pixel, rows of bytesPerLine bytes
     * @param bytesPerLine bytes in one row
     */
    public RLETool(byte[] raster, int bytesPerLine) {
        this.raster = raster;
        this.bytesPerLine = bytesPerLine;
    }

    /**
     * Encodes the raster. The result is used only when it is shorter than the raster.
     */
    public void optimizePrintData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int lineStart = 0; lineStart < raster.length; lineStart += bytesPerLine) {
            int lineEnd = Math.min(lineStart + bytesPerLine, raster.length);
            int i = lineStart;
            while (i < lineEnd) {
                int repeat = 1;
                while (i + repeat < lineEnd && repeat < MAX_RUN && raster[i + repeat] == raster[i]) {
                    repeat++;
                }
                if (repeat > 1) {
                    out.write(1 - repeat);
                    out.write(raster[i]);
                    i += repeat;
                    continue;
                }
                // Literal run up to the next pair of equal bytes.
                int literalEnd = i + 1;
                while (literalEnd < lineEnd && literalEnd - i < MAX_RUN
                        && !(literalEnd + 1 < lineEnd && raster[literalEnd] == raster[literalEnd + 1])) {
                    literalEnd++;
                }
                out.write(literalEnd - i - 1);
                out.write(raster, i, literalEnd - i);
                i = literalEnd;
            }
        }
        byte[] encoded = out.toByteArray();
        compressedData = encoded.length < raster.length ? encoded : null;
    }

    /**
     * @return true if {@link #getCompressedData()} returns the encoded stream
     */
    public boolean isCompressed() {
        return compressedData != null;
    }

    /**
     * @return the encoded stream, or the raster itself when encoding does not make it shorter
     */
    public byte[] getCompressedData() {
        return isCompressed() ? compressedData : raster;
    }
}
