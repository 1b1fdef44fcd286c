package com.brilavik.sdk.mobileprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import printer.StandInPrinter;

/**
 * The SDK's jobs over TCP/IP, each checked by what the stand-in printer received or answered.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTcpTest {

    private StandInPrinter printer;
    private PrinterManager manager;
    private Context context;

    @Before
    public void setUp() throws IOException {
        printer = new StandInPrinter(0, 0);
        context = RuntimeEnvironment.getApplication();
        writeConfig(context, printer);
        manager = new PrinterManager(context);
    }

    /** Points the SDK's settings file at the stand-in's ports. */
    static void writeConfig(Context context, StandInPrinter printer) throws IOException {
        try (FileWriter out = new FileWriter(new File(context.getExternalFilesDir(null), "PrinterManager.conf"))) {
            out.write("DATAPORT=" + printer.getDataPort() + "\nINFORMATIONPORT=" + printer.getInformationPort() + "\n");
        }
    }

    @After
    public void tearDown() throws Exception {
        if (manager.isOpened()) {
            manager.close();
        }
        printer.close();
    }

    private void open() throws PrinterException {
        manager.open(PrinterInterface.PRN_IF_TCP, PrinterModel.PRN_MODEL_MP_A40, "127.0.0.1", 60, false);
    }

    private String received() {
        return new String(printer.received(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void openAsksStatusAndCloseWaitsForItsResponse() throws Exception {
        open();
        assertTrue(manager.isOpened());
        manager.close();
        assertTrue(received().startsWith("\u001da\u00ff"));
        assertTrue(received().endsWith("\u0012q\u008a"));
    }

    @Test
    public void openWhereNothingListensFails() throws Exception {
        printer.close();
        try {
            open();
            fail();
        } catch (PrinterException e) {
            assertEquals(ErrorCode.ERR_ACCESS, e.getErrorCode());
        }
    }

    @Test
    public void printTextInACustomCodePage() throws Exception {
        open();
        manager.selectCharacterSet(CharacterSet.CODEPAGE_437);
        manager.setCharacterFormatting(CharacterType.CHAR_TYPE_FONT_B, CharacterScale.CHAR_SCALE_X2,
                CharacterScale.CHAR_SCALE_X3, Underline.CHAR_UNDERLINE_1DOT, Bold.CHAR_BOLD_ON,
                Reverse.CHAR_REVERSE_ON, Rotate.ROTATE_CURRENT);
        manager.printText("Caf\u00e9 \u00bd\n");
        manager.close();
        assertTrue(received().contains("\u001bM\u0001\u0012.\u0001\u001d!\u0021\u001b-\u0001\u001c-\u0001\u001bE\u0001\u001dB\u0001"));
        assertTrue(received().contains("\u001bt\u0000\u001bR\u0000\u001cC\u0000\u001c.Caf\u0082 \u00ab\n"));
    }

    @Test
    public void printTextWithAnUnmappableCharacterFails() throws Exception {
        open();
        manager.selectCharacterSet(CharacterSet.CODEPAGE_866);
        try {
            manager.printText("\u20ac");
            fail();
        } catch (PrinterException e) {
            assertEquals(ErrorCode.ERR_ENCODE_FAILED, e.getErrorCode());
        }
    }
}
