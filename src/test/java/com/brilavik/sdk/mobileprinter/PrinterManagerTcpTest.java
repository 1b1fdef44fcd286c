package com.brilavik.sdk.mobileprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import printer.StandInPrinter;

/**
 * The SDK's jobs over TCP/IP, each checked by what the stand-in printer received or answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
    public static void writeConfig(Context context, StandInPrinter printer) throws IOException {
        try (FileWriter out = new FileWriter(new File(context.getExternalFilesDir(null), "PrinterManager.conf"))) {
            out.write("DATAPORT=" + printer.getDataPort() + "\nINFORMATIONPORT=" + printer.getInformationPort() + "\n");
        }
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (manager.isOpened()) {
                manager.close();
            }
        } finally {
            printer.close();
        }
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
        assertEquals(ErrorCode.ERR_ACCESS, assertThrows(PrinterException.class,
                this::open).getErrorCode());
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
        assertEquals(ErrorCode.ERR_ENCODE_FAILED, assertThrows(PrinterException.class,
                () -> manager.printText("\u20ac")).getErrorCode());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private File file(String name, String content) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    /** A 16 x 8 picture: a black left half and a mid-grey right half. */
    private String image() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        File file = new File(context.getExternalFilesDir(null), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void feeds() throws Exception {
        open();
        manager.feedLine(2);
        manager.feedDotLine(300);
        manager.feedDotLine(-10);
        manager.feedMarkPosition(-5);
        manager.feedCutPosition();
        manager.close();
        assertTrue(received().contains("\u001bd\u0002\u001bJ\u00ff\u001bJ\u002d\u001bj\n"
                + "\u001d\u000c\u001dA\u0001\u0005\u001dVA\u0000"));
    }

    @Test
    public void printBarcodeAnd2DCode() throws Exception {
        open();
        manager.printBarcode(TypeBarcode.TYPE_BARCODE_UPC_A, "12345678905", ModuleWidthBarcode.MODULE_WIDTH_BARCODE_3,
                162, HriPositionBarcode.HRI_BARCODE_BOTTOM_FONT_A, NwRatioBarcode.NWRATIO_BARCODE_1TO2);
        manager.print2DCode(Type2DCode.TYPE_2DCODE_QR_CODE, "ABC", Mode2Dcode.MODE_2DCODE_QR_CODE_MODEL2,
                ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT, 0, 0, 0, ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_QR_CODE_M);
        manager.close();
        assertTrue(received().contains("\u001dH\u0002\u001df\u0000\u001dh\u00a2\u001dw\u0003\u0012:\u0000\u001dkA\u000b12345678905"
                + "\u0012;\u0006\u001dp\u0001\u0002M\u0000M\u0003\u0000ABC"));
    }

    @Test
    public void print2DCodeBeyondTheSymbolCapacityFails() throws Exception {
        open();
        assertEquals(ErrorCode.ERR_INVALID_DATA, assertThrows(PrinterException.class,
                () -> manager.print2DCode(Type2DCode.TYPE_2DCODE_DATA_MATRIX, "1234567", Mode2Dcode.MODE_2DCODE_DATA_MATRIX_10_10,
                        ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT, 0, 0, 0, ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_NONE)).getErrorCode());
        // MaxiCode mode 2 sends a 15-digit header ahead of the rest.
        assertThrows(IllegalStateException.class, () -> Type2DCode.TYPE_2DCODE_MAXI_CODE.generateCmd("12345".getBytes(),
                Mode2Dcode.MODE_2DCODE_MAXI_CODE_2, ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT, 0, 0, 0, ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_NONE));
    }

    @Test
    public void pageMode() throws Exception {
        open();
        manager.selectPageMode(0, 0, 576, 1400, Direction.DIRECTION_TOP_TO_BOTTOM);
        manager.setPageModeVerticalPosition(24);
        manager.printText("page");
        manager.printPageModeData();
        manager.selectStandardMode();
        manager.close();
        assertTrue(received().contains("\u001bL\u001bW\u0000\u0000\u0000\u0000\u0040\u0002\u0078\u0005\u001bT\u0003\u001d$\u0018\u0000"));
        assertTrue(received().contains("page\u001b\u000c\u001bS"));
    }

    @Test
    public void sendDataFileWithTextAndImages() throws Exception {
        open();
        manager.sendDataFile(file("note.txt", "hello file").getPath());
        String image = image();
        manager.sendDataFile(image, Dithering.DITHERING_DISABLE);
        manager.sendDataFile(image, Dithering.DITHERING_ERRORDIFFUSION);
        manager.close();
        String received = received();
        assertTrue(received.contains("\u001c.hello file\n"));
        // 2 bytes by 8 lines: a black half, then grey left white or dithered to a checkerboard.
        String header = "\u001dv0\u0000\u0002\u0000\u0008\u0000";
        assertTrue(received.contains(header + "\u00ff\u0000\u00ff\u0000\u00ff\u0000\u00ff\u0000"
                + "\u00ff\u0000\u00ff\u0000\u00ff\u0000\u00ff\u0000" + header + "\u00ff\u00aa\u00ff\u0055"));
    }

    @Test
    public void sendDataFileOfAnUnknownTypeFails() throws Exception {
        open();
        assertEquals(ErrorCode.ERR_FILE_INVALID, assertThrows(PrinterException.class,
                () -> manager.sendDataFile(file("note.doc", "x").getPath())).getErrorCode());
        assertEquals(ErrorCode.ERR_FILE_INVALID, assertThrows(PrinterException.class,
                () -> manager.sendDataFile(file("broken.png", "x").getPath(), Dithering.DITHERING_DISABLE)).getErrorCode());
    }

    @Test
    public void logosAndStyleSheets() throws Exception {
        open();
        manager.registerLogo(image(), 12);
        assertEquals(ErrorCode.ERR_FILE_INVALID, assertThrows(PrinterException.class,
                () -> manager.registerLogo(file("broken.png", "x").getPath(), 13)).getErrorCode());
        manager.printLogo(12);
        manager.deleteLogo(12);
        manager.registerStyleSheet(file("style.css", "p{font:a}").getPath(), 2);
        manager.deleteStyleSheet(2);
        manager.close();
        String received = received();
        assertTrue(received.contains("\u001d8L\u001b\u0000\u0000\u00000C012\u0001\u0010\u0000\u0008\u00001"));
        assertTrue(received.contains("\u001d(L\u0006\u0000\u0030E12\u0001\u0001\u001d(L\u0004\u0000\u0030B12"));
        assertTrue(received.contains("\u001d{1\u0002\u0001p{font:a}\u0000\u001d{2\u0002"));
    }

    @Test
    public void printerInformation() throws Exception {
        open();
        assertEquals(StandInPrinter.NAME, manager.getPrinterInformationString(PrinterInformation.GET_PRN_ID_MODEL_NAME));
        assertEquals(0x40, manager.getPrinterInformationNumber(PrinterInformation.GET_PRN_ID_MODEL));
        assertArrayEquals(new byte[]{0x02}, manager.getPrinterInformation(PrinterInformation.GET_PRN_ID_TYPE));
        assertEquals(ErrorCode.ERR_DATA_SIZE_ZERO, assertThrows(PrinterException.class,
                () -> manager.getPrinterInformationNumber(PrinterInformation.GET_MAINT_DRIVE_TIME)).getErrorCode());
    }

    @Test
    public void statusChangesReachTheCallbackAndAnErrorStopsPrinting() throws Exception {
        open();
        List<PrinterStatus> statuses = new ArrayList<>();
        manager.startCallbackFunction(statuses::add);
        printer.setCoverOpen(true);
        await(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1).getErrCoverOpen());
        assertTrue(manager.getStatus().getErrCoverOpen());
        assertEquals(ErrorCode.ERR_PRINTER_STATUS_ERROR, assertThrows(PrinterException.class,
                () -> manager.printText("x")).getErrorCode());
        printer.setCoverOpen(false);
        await(() -> !statuses.get(statuses.size() - 1).getErrCoverOpen());
        manager.stopCallbackFunction();
    }

    /** The manager's read size, for conditions that cannot throw. */
    private int readSize() {
        try {
            return manager.getReadSize();
        } catch (PrinterException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void writeReadAndWaitForResponses() throws Exception {
        open();
        byte[] query = {0x1D, 'I', 0x43};
        assertArrayEquals("\u0002MP-A40\u0000".getBytes(StandardCharsets.US_ASCII),
                manager.writeAndWaitResponse(query, 100, true, false));
        manager.write(query, 0);
        await(() -> readSize() >= 8 + 8 + 8);
        // The open's status reply, the answer above, then the answer to the write.
        String read = new String(manager.read(4096), StandardCharsets.ISO_8859_1);
        assertTrue(read.endsWith("\u0002MP-A40\u0000\u0002MP-A40\u0000"));
        assertEquals(0, manager.getReadSize());
    }

    @Test
    public void transactions() throws Exception {
        open();
        manager.controlTransaction(TransactionFunction.TRANSACTION_START);
        manager.printText("dropped");
        manager.controlTransaction(TransactionFunction.TRANSACTION_CLEAR);
        manager.controlTransaction(TransactionFunction.TRANSACTION_START);
        manager.printText("kept");
        assertFalse(received().contains("kept"));
        manager.controlTransaction(TransactionFunction.TRANSACTION_PRINT);
        assertEquals(ErrorCode.ERR_TRANSACTION_STOPPED, assertThrows(PrinterException.class,
                () -> manager.controlTransaction(TransactionFunction.TRANSACTION_PRINT)).getErrorCode());
        manager.close();
        assertTrue(received().contains("kept"));
        assertFalse(received().contains("dropped"));
    }

    @Test
    public void resetThenPrintAgain() throws Exception {
        open();
        // 520 answers of 8 bytes overfill the 4096-byte read ring; the reset empties it.
        byte[] queries = new byte[3 * 520];
        for (int i = 0; i < queries.length; i += 3) {
            System.arraycopy(new byte[]{0x1D, 'I', 0x43}, 0, queries, i, 3);
        }
        manager.write(queries, 0);
        await(() -> readSize() == 4096);
        manager.reset();
        await(() -> {
            try {
                manager.printText("after reset");
                return true;
            } catch (PrinterException e) {
                return false;
            }
        });
        assertTrue(manager.getReadSize() < 4096);
        manager.close();
        assertTrue(received().contains("after reset"));
    }

    @Test
    public void setLogWritesTheLogFile() throws Exception {
        try {
            manager.setLog(2, LogFileSize.LOG_FILE_SIZE_1MB);
            String log = new String(java.nio.file.Files.readAllBytes(
                    new File(context.getExternalFilesDir(null), "PrinterManager.log.0").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("Set up log file size to LOG_FILE_SIZE_1MB"));
            // Before any log folder is set, an error goes to logcat only.
            java.lang.reflect.Field logFile = com.brilavik.sdk.mobileprinter.utility.Logging.class.getDeclaredField("logFile");
            logFile.setAccessible(true);
            Object saved = logFile.get(null);
            logFile.set(null, null);
            try {
                com.brilavik.sdk.mobileprinter.utility.Logging.e("test", "", "no folder yet");
            } finally {
                logFile.set(null, saved);
            }
        } finally {
            manager.setLog(0, LogFileSize.LOG_FILE_SIZE_50MB);
        }
    }

    @Test
    public void discoveryOverTcpFindsThePrinter() throws Exception {
        com.brilavik.sdk.mobileprinter.sample.TcpNetwork.pointBroadcastAtLoopback(context);
        List<Integer> events = new ArrayList<>();
        PrinterDiscovery discovery = new PrinterDiscovery(context);
        assertEquals(ErrorCode.ERR_INVALID_STATE, assertThrows(PrinterException.class,
                discovery::getFoundPrinter).getErrorCode());
        discovery.startDiscoveryPrinter(events::add, PrinterInterface.PRN_IF_TCP, 1, 3);
        await(() -> !events.isEmpty());
        assertEquals(PrinterListener.EVENT_FINISHED_DISCOVERY, (int) events.get(0));
        DiscoveredPrinter found = discovery.getFoundPrinter().get(0);
        assertEquals("127.0.0.1", found.getIpAddress());
        assertEquals(StandInPrinter.NAME, found.getPrinterModel());
        assertEquals("00:11:22:33:44:A4", found.getMacAddress());
        assertEquals(StandInPrinter.SERIAL, found.getSerialNumber());
    }
}
