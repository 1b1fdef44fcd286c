package com.brilavik.sdk.mobileprinter.sample;

import static com.brilavik.sdk.mobileprinter.PrinterManagerTcpTest.await;
import static com.brilavik.sdk.mobileprinter.PrinterManagerTcpTest.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import printer.StandInPrinter;

/**
 * The sample app's jobs, driven through its own views over TCP/IP to the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    StandInPrinter printer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        printer = new StandInPrinter(0, 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        writeConfig(activity, printer);
        activity.findViewById(R.id.rb_interface_tcpip).performClick();
        ((EditText) activity.findViewById(R.id.et_address)).setText("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    String received() {
        return new String(printer.received(), StandardCharsets.ISO_8859_1);
    }

    /** Clicks the button that shows the text, in the view tree under root. */
    static boolean click(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks a button of the main screen and returns the dialog it opens. */
    Dialog open(String button, String tag) throws InterruptedException {
        assertTrue(click(activity.findViewById(android.R.id.content), button));
        return dialog(activity, tag);
    }

    /** Waits for the activity's dialog fragment with this tag and returns its dialog. */
    static Dialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the result dialog with this title, checks its message, and presses OK. */
    static void expectDialog(String title, String message) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void expectPrinted(Context context) throws InterruptedException {
        expectDialog(context.getString(R.string.printer_info_title), context.getString(R.string.print_ok_msg));
    }

    void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interfaceButtonsShowOrHideTheAddress() {
        activity.findViewById(R.id.rb_interface_usb).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.et_address).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_list).getVisibility());
        activity.findViewById(R.id.rb_interface_bt).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_address).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_list).getVisibility());
    }

    static long discoveryThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("discovery thread")).count();
    }

    @Test
    public void listFindsThePrinterAndATapFillsTheAddress() throws Exception {
        long threads = discoveryThreads();
        TcpNetwork.pointBroadcastAtLoopback(activity);
        ((EditText) activity.findViewById(R.id.et_address)).setText("");
        activity.findViewById(R.id.btn_list).performClick();
        ListView list = dialog(activity, "Scan").findViewById(R.id.address_list);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(StandInPrinter.NAME + "\n127.0.0.1", list.getAdapter().getItem(0));
        // The discovery thread ends with its progress dialog.
        await(() -> discoveryThreads() == threads);
        shadowOf(list).performItemClick(0);
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.et_address)).getText().toString());
    }

    @Test
    public void sampleReceiptsReachThePrinter() throws Exception {
        click(activity.findViewById(android.R.id.content), "Standard Mode Sample");
        expectPrinted(activity);
        click(activity.findViewById(android.R.id.content), "Page Mode Sample");
        expectPrinted(activity);
        String received = received();
        assertTrue(received.contains("No.123456789     03/04/11  12:49 PM\n--------------------------------\nGRILLED CHICKEN"));
        assertTrue(received.contains("\u001dkA\u000b12345678905"));
        assertTrue(received.contains("\u001dn\u0003\u001do\n\u001dp\u0000\u0000\u0000\u0000\u0000\u0007\u0000ABC0123"));
        assertTrue(received.contains("\u001bL\u001bW\u0000\u0000\u0000\u0000\u0040\u0002\u0078\u0005\u001bT\u0000"));
        assertTrue(received.contains("\u001b\u000c\u001bS\u001dVA\u0000"));
    }

    @Test
    public void textFormattingPrintsWhatWasChosen() throws Exception {
        Dialog dialog = open("Text Formatting", "Text Formatting");
        ((EditText) dialog.findViewById(R.id.et_text_formatting_text)).setText("Formatted");
        dialog.findViewById(R.id.rb_text_formatting_fontb).performClick();
        dialog.findViewById(R.id.rb_text_formatting_underline_2_dot).performClick();
        ((CompoundButton) dialog.findViewById(R.id.cb_text_formatting_bold)).setChecked(true);
        select(dialog, R.id.sp_text_formatting_scale, 2);
        select(dialog, R.id.sp_text_formatting_rotate, 2);
        dialog.findViewById(R.id.btn_text_formatting_print).performClick();
        expectPrinted(activity);
        assertTrue(received().contains("\u001ba\u0000\u001bM\u0001\u0012.\u0001\u001d!\"\u001b-\u0002\u001c-\u0002"
                + "\u001bE\u0001\u001bV\u0001\u001b{\u0001\u001dB\u0000"));
        assertTrue(received().contains("Formatted\u001bd\u0001"));
    }

    @Test
    public void barcodePrintsWhatWasChosen() throws Exception {
        Dialog dialog = open("Barcode", "Barcode");
        select(dialog, R.id.sp_barcode_type, 4);
        select(dialog, R.id.sp_barcode_module_width, 1);
        select(dialog, R.id.sp_barcode_hri_setting, 2);
        dialog.findViewById(R.id.rb_barcode_nw_ratio_1_3).performClick();
        dialog.findViewById(R.id.btn_barcode_print).performClick();
        expectPrinted(activity);
        assertTrue(received().contains("\u001ba\u0001\u001dH\u0002\u001df\u0000\u001dh\u00a2\u001dw\u0003\u0012:\u0002\u001dkE\u0001A"));
    }

    @Test
    public void twoDimensionalCodePrintsWhatWasChosen() throws Exception {
        Dialog dialog = open("2D Code", "2DCode");
        select(dialog, R.id.sp_2dbarcode_type, 2);
        select(dialog, R.id.sp_2dbarcode_mode, 1);
        select(dialog, R.id.sp_2dbarcode_module_size, 3);
        ((EditText) dialog.findViewById(R.id.et_2dbarcode_data)).setText("DM1");
        dialog.findViewById(R.id.btn_2dbarcode_print).performClick();
        expectPrinted(activity);
        assertTrue(received().contains("\u0012;\u0004\u001dp\u0002\u0000\u000c\u000c\u0003\u0000DM1"));
    }

    @Test
    public void printerInformationShowsThePrintersAnswer() throws Exception {
        Dialog dialog = open("Printer Information", "Printer Information");
        dialog.findViewById(R.id.pinfo_prn_id_model_name).performClick();
        expectDialog(activity.getString(R.string.printer_info_title), StandInPrinter.NAME);
    }

    @Test
    public void callbackShowsStatusChangesAndCloseCloses() throws Exception {
        Dialog dialog = open("Register Callback", "Register Callback");
        TextView coverOpen = dialog.findViewById(R.id.tv_cover_open_error);
        String online = activity.getString(R.string.text_view_online);
        await(() -> online.contentEquals(((TextView) dialog.findViewById(R.id.tv_callback_offline_status)).getText()));
        printer.setCoverOpen(true);
        await(() -> activity.getString(R.string.text_view_err).contentEquals(coverOpen.getText()));
        printer.setCoverOpen(false);
        await(() -> activity.getString(R.string.text_view_no).contentEquals(coverOpen.getText()));
        dialog.findViewById(R.id.btn_callback_close).performClick();
        await(() -> received().endsWith("\u0012q\u008a") && !MainActivity.sPrinterManager.isOpened());
    }

    @Test
    public void requestToANonListeningAddressShowsTheErrorCode() throws Exception {
        printer.close();
        click(activity.findViewById(android.R.id.content), "Standard Mode Sample");
        expectDialog(activity.getString(R.string.printer_exception_title), activity.getString(R.string.err_code_msg) + "ERR_ACCESS");
        // The callback dialog drops its manager after a failed open and survives a restart.
        open("Register Callback", "Register Callback");
        expectDialog(activity.getString(R.string.printer_exception_title), activity.getString(R.string.err_code_msg) + "ERR_ACCESS");
        controller.pause().stop().restart().start().resume();
    }

    /** The row of the Send File list that shows this name. */
    static int position(ListView list, String name) {
        int position = 0;
        while (!name.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        return position;
    }

    @Test
    public void sendFileSendsAFileFromExternalStorage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), "receipt.txt");
        Files.write(file.toPath(), "from storage".getBytes(StandardCharsets.US_ASCII));
        Dialog dialog = open("Send File", "Send File");
        ListView list = dialog.findViewById(R.id.file_list);
        shadowOf(list).performItemClick(position(list, "receipt.txt"));
        expectPrinted(activity);
        assertTrue(received().contains("\u001c.from storage\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendFileDithersAnImageWhenThePromptShowsEnabled() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grey is left white without dithering and becomes a checkerboard with it.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(128, 128, 128));
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "grey.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView list = open("Send File", "Send File").findViewById(R.id.file_list);
        int position = position(list, "grey.png");
        // Disabled is picked and the prompt cancelled; the next prompt shows Enabled again.
        shadowOf(list).performItemClick(position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(list).performItemClick(position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        expectPrinted(activity);
        String header = "\u001dv0\u0000\u0002\u0000\u0008\u0000";
        assertTrue(received().contains(header + "\u00aa\u00aa\u0055\u0055"));
    }

    @Test
    public void logSettingAppliesTheChosenSize() throws Exception {
        Dialog dialog = open("Log Setting", "Log Setting");
        select(dialog, R.id.sp_log_file_size, 0);
        dialog.findViewById(R.id.btn_log_apply).performClick();
        expectDialog(activity.getString(R.string.printer_info_title), activity.getString(R.string.setting_ok_msg));
        // A log file that has reached 1 MB is rotated before the next line.
        File log = Logging.getLogFile();
        Files.write(log.toPath(), new byte[1024 * 1024]);
        Logging.e("test", "", "next line");
        assertEquals(1024 * 1024, new File(log.getParent(), "PrinterManager.log.1").length());
    }

    @Test
    public void settingSavesItsValuesAndRefusesANonNumber() throws Exception {
        Dialog dialog = open("Setting", "Setting");
        ((EditText) dialog.findViewById(R.id.et_setting_socket_keeping_time)).setText("120");
        ((EditText) dialog.findViewById(R.id.et_setting_write_timeout)).setText("20000");
        ((EditText) dialog.findViewById(R.id.et_setting_response_timeout)).setText("30000");
        select(dialog, R.id.sp_setting_code_page, 2);
        select(dialog, R.id.sp_setting_international_char, 2);
        dialog.findViewById(R.id.rb_setting_bt_insecure).performClick();
        dialog.findViewById(R.id.btn_setting_apply).performClick();
        expectDialog(activity.getString(R.string.printer_info_title), activity.getString(R.string.setting_ok_msg));
        SharedPreferences prefs = activity.getSharedPreferences("preference_setting", Context.MODE_PRIVATE);
        assertEquals(120, prefs.getInt("socket_keeping_time", 0));
        assertEquals(20000, prefs.getInt("write_timeout", 0));
        assertEquals(30000, prefs.getInt("response_timeout", 0));
        assertEquals(false, prefs.getBoolean("bt_secure", true));
        assertEquals("IBM850", prefs.getString("character_set", ""));
        assertEquals("INT_CHAR_SET_GERMANY", prefs.getString("int_character_set", ""));

        ((EditText) dialog.findViewById(R.id.et_setting_write_timeout)).setText("abc");
        dialog.findViewById(R.id.btn_setting_apply).performClick();
        expectDialog("NumberFormatException", "For input string: \"abc\"");
    }
}
