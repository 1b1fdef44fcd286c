/*
 * Tests RLETool by decoding its output with a local run-length expander, checks both barcode
 * tables byte for byte, and checks ConfigFileReader before and after its file exists in a
 * temporary folder.
 */
package com.brilavik.sdk.mobileprinter.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class UtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Expands a run-length stream: n >= 0 copies n + 1 bytes, n < 0 repeats the next byte 1 - n times. */
    private static byte[] expand(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            // The header byte is signed, so 0x00 to 0x7F give literal runs of 1 to 128 bytes and
            // 0x80 to 0xFF give repeat runs; a header of -3 writes the following byte 4 times.
            int n = data[i++];
            if (n >= 0) {
                out.write(data, i, n + 1);
                i += n + 1;
            } else {
                for (int k = 0; k < 1 - n; k++) {
                    out.write(data[i]);
                }
                // A repeat run carries one data byte, so the index moves past it.
                i++;
            }
        }
        return out.toByteArray();
    }

    @Test
    public void rleOutputExpandsBackToTheRaster() {
        // Three lines of 150 bytes: long runs, a run crossing no line end, and literals.
        byte[] raster = new byte[450];
        for (int i = 0; i < raster.length; i++) {
            // Bytes 0 to 139 are zero and 140 to 299 are 0xFF; after that, multiples of 7 hold the
            // index cast to a byte and the rest hold 0x55.
            raster[i] = (byte) (i < 140 ? 0 : i < 300 ? -1 : i % 7 == 0 ? i : 0x55);
        }
        RLETool tool = new RLETool(raster, 150);
        tool.optimizePrintData();
        assertTrue(tool.isCompressed());
        assertTrue(tool.getCompressedData().length < raster.length);
        assertArrayEquals(raster, expand(tool.getCompressedData()));

        byte[] noise = new byte[300];
        for (int i = 0; i < noise.length; i++) {
            // Neighbouring bytes differ by 37 modulo 256, so no two adjacent bytes match and no
            // run exists.
            noise[i] = (byte) (i * 37);
        }
        tool = new RLETool(noise, 30);
        tool.optimizePrintData();
        // With no runs, the tool reports no compression and returns the very array it was given.
        assertFalse(tool.isCompressed());
        assertSame(noise, tool.getCompressedData());
    }

    @Test
    public void barcodeTablesEncodeEveryCharacterAndEndWithTheStopValue() {
        assertArrayEquals(new byte[]{104, 65, 66, 106}, Code128Table.getEncodedCmd("{Bab".getBytes()));
        // Lowercase and punctuation take a shift value (46 and 45) before their letter's value.
        assertArrayEquals(new byte[]{10, 46, 11, 45, 10, 47}, Code93Table.getEncodedCmd("Ab!".getBytes()));
    }

    @Test
    public void configFileGivesItsValueOrTheDefault() throws Exception {
        File dir = folder.newFolder();
        ConfigFileReader.setConfigFile(dir.getPath());
        assertEquals("9100", ConfigFileReader.get("DATAPORT", "9100"));
        Files.write(new File(dir, "PrinterManager.conf").toPath(), "DATAPORT = 9200\n".getBytes());
        // The spaces around the equals sign are accepted, and the new value is seen once the file
        // exists.
        assertEquals("9200", ConfigFileReader.get("DATAPORT", "9100"));
        assertEquals("26100", ConfigFileReader.get("INFORMATIONPORT", "26100"));
    }
}
