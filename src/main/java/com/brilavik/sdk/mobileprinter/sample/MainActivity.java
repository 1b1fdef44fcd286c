/*
 * Lets the user pick a printer interface (Bluetooth, USB or TCP/IP) and an address, then opens
 * command dialogs or prints a sample receipt through the static PrinterManager created in
 * onCreate. Each button handler goes through openSelections, which gives a dialog fragment a
 * ConnectionInformation snapshot of the selected interface and address text. A Bluetooth scan
 * first needs fine location permission and, from Android Q, an enabled location setting checked
 * through Play services. The permission and location results return through
 * onRequestPermissionsResult and onActivityResult, and both paths end in discoverDevices. Printing
 * runs on a worker thread that reads settings, opens the manager and sends the receipt commands,
 * then posts closeDialog back to the main thread through mHandler.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.brilavik.sdk.mobileprinter.Alignment;
import com.brilavik.sdk.mobileprinter.Bold;
import com.brilavik.sdk.mobileprinter.CharacterScale;
import com.brilavik.sdk.mobileprinter.CharacterSet;
import com.brilavik.sdk.mobileprinter.CharacterType;
import com.brilavik.sdk.mobileprinter.Direction;
import com.brilavik.sdk.mobileprinter.ErrorCorrect2Dcode;
import com.brilavik.sdk.mobileprinter.HriPositionBarcode;
import com.brilavik.sdk.mobileprinter.InternationalCharacterSet;
import com.brilavik.sdk.mobileprinter.Mode2Dcode;
import com.brilavik.sdk.mobileprinter.ModuleSize2Dcode;
import com.brilavik.sdk.mobileprinter.ModuleWidthBarcode;
import com.brilavik.sdk.mobileprinter.NwRatioBarcode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterManager;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.Reverse;
import com.brilavik.sdk.mobileprinter.Rotate;
import com.brilavik.sdk.mobileprinter.TransactionFunction;
import com.brilavik.sdk.mobileprinter.Type2DCode;
import com.brilavik.sdk.mobileprinter.TypeBarcode;
import com.brilavik.sdk.mobileprinter.Underline;

/**
 * Main Activity
 */
public class MainActivity extends FragmentActivity implements ScannerDialogFragment.NoticeDialogListener {

    /** The key of the connection information. */
    public static final String CONN_INFO = "com.brilavik.sdk.thermalprinter.siiandroidsdksample.connection_information";

    /** The request code to check whether it has permission(for BT interface). */
    private static final int REQUEST_CODE_BLUETOOTH = 0;

    /** The request code to check whether it has permission(for sending a file). */
    private static final int REQUEST_CODE_SENDFILE = 1;

    /** The request code to enable location service */
    private static final int REQUEST_ENABLE_LOCATION = 2;

    /** Standard mode */
    private static final int STANDARD_MODE = 0;

    /** Page mode */
    private static final int PAGE_MODE = 1;

    /** The static instance of {@link PrinterManager} */
    public static PrinterManager sPrinterManager;

    /** The progress dialog shown while printing */
    private ProgressDialog mProgressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; the printing worker uses it to dismiss the progress dialog.
     */
    protected final Handler mHandler = new Handler();
    /**
     * Address typed by the user or filled in by onAddressClick; it is read again each time a
     * connection snapshot is built or printing opens the manager.
     */
    private EditText mEditTextAddress;
    private Button mButtonList;

    /**
     * Shared by all three interface radio buttons; it shows the address field and list button for
     * Bluetooth and TCP/IP and hides them for USB.
     */
    private View.OnClickListener mInterfaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reacts only when the clicked button ends up checked, so a click that leaves it
            // unchecked changes nothing.
            if (((RadioButton) v).isChecked()) {
                switch (v.getId()) {
                    case R.id.rb_interface_bt:
                    case R.id.rb_interface_tcpip:
                        mEditTextAddress.setVisibility(View.VISIBLE);
                        mButtonList.setVisibility(View.VISIBLE);
                        break;
                    case R.id.rb_interface_usb:
                        // USB needs no address; INVISIBLE rather than GONE keeps the space these
                        // views take in the layout.
                        mEditTextAddress.setVisibility(View.INVISIBLE);
                        mButtonList.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupWidgets, because the widget lookups in it would
        // otherwise find nothing.
        setContentView(R.layout.activity_main);
        // Replaced on every creation of the activity; initSetting reads this new instance's
        // character sets, so it must come after this line.
        sPrinterManager = new PrinterManager(getApplicationContext());
        setupWidgets();
        initSetting();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code leads to discovery once the location resolution screen returns; the
        // request code check keeps other activity results from starting a scan.
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            discoverDevices();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH:
                // Each request here asks for a single permission, so only the first grant result
                // is checked; a denial or an empty result leaves the action unperformed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same split as onScanClicked: from Android Q the location setting is checked
                    // before scanning, earlier versions scan straight away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        checkLocation();
                    } else {
                        discoverDevices();
                    }
                }
                break;
            case REQUEST_CODE_SENDFILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the action that onSendFileClicked deferred while waiting for storage
                    // permission.
                    openSelections(SendFileDialogFragment.class, R.layout.send_file_dialog, "Send File");
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddressClick(String address) {
        // Called back by the scanner dialog; the chosen address then feeds later connection
        // snapshots and the printing worker.
        mEditTextAddress.setText(address);
    }

    /**
     * Set up widgets.
     */
    private void setupWidgets() {
        ((RadioButton) findViewById(R.id.rb_interface_bt)).setOnClickListener(mInterfaceListener);
        ((RadioButton) findViewById(R.id.rb_interface_usb)).setOnClickListener(mInterfaceListener);
        ((RadioButton) findViewById(R.id.rb_interface_tcpip)).setOnClickListener(mInterfaceListener);
        // Must be assigned before any call to getConnectionInformation, which reads this field.
        mEditTextAddress = (EditText) findViewById(R.id.et_address);

        mButtonList = (Button) findViewById(R.id.btn_list);
    }

    /**
     * Check whether it has BT permission or not and show the scanner dialog.
     *
     * @param view View.
     */
    public void onScanClicked(View view) {
        // Only a Bluetooth scan needs the location permission; USB and TCP/IP go straight to
        // discovery.
        if (getPrinterInterface() == PrinterInterface.PRN_IF_BT) { // bluetooth scan
            int permission = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission != PermissionChecker.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_BLUETOOTH);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkLocation();
            } else {
                discoverDevices();
            }
        } else {
            discoverDevices();
        }
    }

    /**
     * Opens the scanner dialog with the interface and address current at this moment.
     * commitAllowingStateLoss lets the commit go through even when called from an asynchronous
     * callback after the activity state has been saved.
     */
    private void discoverDevices() {
        ScannerDialogFragment dialog = ScannerDialogFragment.newInstance(getString(R.string.scan_title), getConnectionInformation());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "Scan");
        ft.commitAllowingStateLoss();
    }

    private void checkLocation() {
        // Nothing happens when the Bluetooth adapter is disabled, so the scan is not started.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // The high-accuracy request is only used to ask whether the current location settings
            // satisfy it; no location updates are requested.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(this);
            // The check is asynchronous; the listener below decides later whether to scan.
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    try {
                        // getResult throws the ApiException when the settings do not satisfy the
                        // request, moving control to the catch block.
                        task.getResult(ApiException.class);
                        // Location service is enabled.
                        discoverDevices();
                    } catch (ApiException exception) {
                        // For RESOLUTION_REQUIRED the system dialog to turn location on is
                        // started; its result arrives in onActivityResult with
                        // REQUEST_ENABLE_LOCATION, which then runs discoverDevices. Any other
                        // status code ends here without a scan.
                        if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            try {
                                ((ResolvableApiException) exception).startResolutionForResult(MainActivity.this, REQUEST_ENABLE_LOCATION);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Show Callback Dialog
     *
     * @param view the view
     */
    public void onRegisterCallbackClicked(View view) {
        openSelections(CallbackDialogFragment.class, R.layout.callback_dialog, "Register Callback");
    }

    /**
     * Show Printer Information Dialog
     *
     * @param view the view
     */
    public void onPrinterInformationClicked(View view) {
        openSelections(PrinterInformationDialogFragment.class, R.layout.printer_information_dialog, "Printer Information");
    }

    /**
     * Standard Mode's Sample Receipt
     *
     * @param view the view
     */
    public void onStandardModeSampleClicked(View view) {
        printSampleReceipt(STANDARD_MODE);
    }

    /**
     * Page Mode's Sample Receipt
     *
     * @param view the view
     */
    public void onPageModeSampleClicked(View view) {
        printSampleReceipt(PAGE_MODE);
    }

    /**
     * Send File to Printer
     *
     * @param view the view
     */
    public void onSendFileClicked(View view) {
        int permission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PermissionChecker.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SENDFILE);
        } else {
            openSelections(SendFileDialogFragment.class, R.layout.send_file_dialog, "Send File");
        }
    }

    /**
     * Show Log Setting Dialog
     *
     * @param view the view
     */
    public void onLogFileClicked(View view) {
        openSelections(LogSettingDialogFragment.class, R.layout.log_setting_dialog, "Log Setting");
    }

    /**
     * Show Setting Dialog
     *
     * @param view the view
     */
    public void onSettingClicked(View view) {
        openSelections(SettingDialogFragment.class, R.layout.setting_dialog, "Setting");
    }

    /**
     * Show Text Formatting Dialog
     *
     * @param view the view
     */
    public void onTextFormattingClicked(View view) {
        openSelections(TextFormattingDialogFragment.class, R.layout.text_formatting_dialog, "Text Formatting");
    }

    /**
     * Show Barcode Dialog
     *
     * @param view the view
     */
    public void onBarcodeClicked(View view) {
        openSelections(BarcodeDialogFragment.class, R.layout.barcode_dialog, "Barcode");
    }

    /**
     * Show 2D Barcode Dialog.
     *
     * @param view the view
     */
    public void on2DBarcodeClicked(View view) {
        openSelections(TwoDimensionalBarcodeDialogFragment.class, R.layout.two_dimensional_barcode_dialog, "2DCode");
    }

    /**
     * Open Dialog corresponding to Dialog's Class
     *
     * @param cls   Dialog's Class
     * @param resID the resource identifier of dialog view
     * @param title Dialog's title
     */
    private void openSelections(Class<? extends CommandDialogFragment> cls, int resID, String title) {
        CommandDialogFragment dialog;
        // Picks the factory by simple class name so each fragment receives a
        // ConnectionInformation; a class not listed falls to the default and gets a bare
        // CommandDialogFragment with none.
        switch (cls.getSimpleName()) {
            case "BarcodeDialogFragment":
                dialog = BarcodeDialogFragment.newInstance(getConnectionInformation());
                break;
            case "LogSettingDialogFragment":
                dialog = LogSettingDialogFragment.newInstance(getConnectionInformation());
                break;
            case "PrinterInformationDialogFragment":
                dialog = PrinterInformationDialogFragment.newInstance(getConnectionInformation());
                break;
            case "SendFileDialogFragment":
                dialog = SendFileDialogFragment.newInstance(getConnectionInformation());
                break;
            case "SettingDialogFragment":
                dialog = SettingDialogFragment.newInstance(getConnectionInformation());
                break;
            case "CallbackDialogFragment":
                dialog = CallbackDialogFragment.newInstance(getConnectionInformation());
                break;
            case "TextFormattingDialogFragment":
                dialog = TextFormattingDialogFragment.newInstance(getConnectionInformation());
                break;
            case "TwoDimensionalBarcodeDialogFragment":
                dialog = TwoDimensionalBarcodeDialogFragment.newInstance(getConnectionInformation());
                break;
            default:
                dialog = new CommandDialogFragment();
                break;
        }
        // The title doubles as the fragment tag in the manager.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, title);
        ft.commitAllowingStateLoss();
    }

    private ConnectionInformation getConnectionInformation() {
        // A snapshot of the interface's int value and the address text at the time of the call;
        // later edits to the UI do not reach a dialog already created.
        return new ConnectionInformation(getPrinterInterface().getIntValue(), mEditTextAddress.getText().toString());
    }

    /**
     * Print sample receipt.
     */
    private void printSampleReceipt(final int mode) {
        // Shown on the UI thread before the worker starts; the worker's finally block always posts
        // its dismissal.
        createProgressDialog(getString(R.string.dialog_message)).show();

        // A re-created activity replaces sPrinterManager, so the worker keeps the one it opens.
        final PrinterManager manager = sPrinterManager;
        // The open, send and close calls run off the UI thread; the thread name only labels it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get connection settings.
                    int socket_keeping_time = getPropertyInt("socket_keeping_time");
                    int write_timeout = getPropertyInt("write_timeout");
                    int response_timeout = getPropertyInt("response_timeout");
                    boolean is_secure = getPropertyBool("bt_secure");
                    // Both timeouts are applied before open; sendSampleReceiptCmd later sets its
                    // own write timeout of 15000.
                    manager.setWriteTimeout(write_timeout);
                    manager.setResponseTimeout(response_timeout);

                    // The printer model is fixed here; the address is whatever the field holds
                    // when the worker reaches this call.
                    manager.open(getPrinterInterface(), PrinterModel.PRN_MODEL_MP_A40, mEditTextAddress.getText().toString(), socket_keeping_time, is_secure);

                    // Send sample receipt command.
                    sendSampleReceiptCmd(manager, mode);

                    // Pop success message.
                    popSuccessDialog();
                } catch (PrinterException e) {
                    // Printer errors from open or from sending commands are shown through the
                    // error dialog helper; other exception types are not caught here.
                    popPrinterExceptionDialog(e);
                } finally {
                    // Close only when open succeeded, so a failed open is not followed by a close
                    // attempt.
                    if (manager != null && manager.isOpened()) {
                        try {
                            manager.close();
                        } catch (PrinterException e) {
                            popPrinterExceptionDialog(e);
                        }
                    }
                    // closeDialog touches a dialog window, so it is posted to the main-thread
                    // handler rather than called on the worker.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    });
                }
            }
        }, "printSampleReceipt");
        t.start();
    }

    /**
     * Set the locale property from the character sets of the printer manager.
     */
    private void initSetting() {
        // Passes the manager's current character set and international character set to the
        // fragment's locale property.
        CommandDialogFragment fragment = getFragment();
        fragment.setLocaleProperty(sPrinterManager.getCharacterSet(), sPrinterManager.getInternationalCharacterSet());
    }

    /**
     * Get setting value in integer format.
     *
     * @param key The name of the setting to retrieve.
     * @return the setting value.
     */
    private int getPropertyInt(String key) {
        // The fragment acts only as a holder for shared property access; it is never added to the
        // fragment manager.
        CommandDialogFragment fragment = getFragment();
        return fragment.getPropertyInt(key);
    }

    /**
     * Get setting value in boolean format.
     *
     * @param key The name of the setting to retrieve.
     * @return the setting value.
     */
    private boolean getPropertyBool(String key) {
        CommandDialogFragment fragment = getFragment();
        return fragment.getPropertyBool(key);
    }

    /**
     * Pop success message.
     */
    private void popSuccessDialog() {
        CommandDialogFragment fragment = getFragment();
        fragment.popInfoDialog(getString(R.string.print_ok_msg));
    }

    /**
     * Pop error message of PrinterException.
     */
    private void popPrinterExceptionDialog(PrinterException pe) {
        CommandDialogFragment fragment = getFragment();
        fragment.popPrinterExceptionDialog(pe.getErrorCode());
    }

    /**
     * @return {@link CommandDialogFragment} bound to this activity.
     */
    private CommandDialogFragment getFragment() {
        // A new fragment is built on each call and bound to this activity via setActivity; no
        // state carries over between calls.
        CommandDialogFragment fragment = new CommandDialogFragment();
        fragment.setActivity(this);
        return fragment;
    }

    /**
     * Get printer interface from UI.
     *
     * @return printer interface.
     */
    private PrinterInterface getPrinterInterface() {
        // Buttons are checked in the order Bluetooth, USB, TCP/IP; with none checked the method
        // falls back to Bluetooth.
        if (((RadioButton) findViewById(R.id.rb_interface_bt)).isChecked()) {
            return PrinterInterface.PRN_IF_BT;
        } else if (((RadioButton) findViewById(R.id.rb_interface_usb)).isChecked()) {
            return PrinterInterface.PRN_IF_USB;
        } else if (((RadioButton) findViewById(R.id.rb_interface_tcpip)).isChecked()) {
            return PrinterInterface.PRN_IF_TCP;
        }
        return PrinterInterface.PRN_IF_BT;
    }

    /**
     * Send sample receipt command.
     *
     * @param pm The instance of {@link PrinterManager}
     */
    private void sendSampleReceiptCmd(PrinterManager pm, int mode) throws PrinterException {
        // Any mode other than the two known values is treated as standard mode.
        if (mode != STANDARD_MODE && mode != PAGE_MODE) {
            mode = STANDARD_MODE;
        }
        String text;
        // Page mode lays sections down one page area 1400 high; pageModePosY accumulates the top
        // of each section as it goes.
        int pageModeHeight = 1400;
        int pageModePosY = 0;

        // Overrides the write timeout the caller set from the settings.
        pm.setWriteTimeout(15000);

        // The code page and international set are chosen before any text, and the receipt text
        // below is plain ASCII.
        pm.selectCharacterSet(CharacterSet.CODEPAGE_437);
        pm.selectInternationalCharacterSet(InternationalCharacterSet.INT_CHAR_SET_USA);

        // Opens the transaction that the TRANSACTION_PRINT call at the end of this method
        // completes.
        pm.controlTransaction(TransactionFunction.TRANSACTION_START);
        switch (mode) {
            case STANDARD_MODE:
                pm.selectStandardMode();
                pm.setStandardModeArea(0, 832);
                pm.setStandardModeAlignment(Alignment.ALIGN_CENTER);
                break;
            case PAGE_MODE:
                // Page mode uses the full area 576 wide and 1400 high, printed left to right.
                pm.selectPageMode(0, 0, 576, pageModeHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                break;
            default:
                break;
        }
        pm.setLineSpacing(34);
        pm.setCharacterRightSpace(0);

        int pageModeWidth = 456;
        int pageModeHeaderYPos = 80;
        int pageModeHeaderHeight = 24;

        text = "Receipt Sample\n\n";
        switch (mode) {
            case STANDARD_MODE:
                pm.setHorizontalPosition(0);
                text = "Receipt Sample\n\n";
                break;

            case PAGE_MODE:
                // The whole page is selected again so the border rectangle can be drawn around all
                // of it before the smaller areas are chosen.
                pm.selectPageMode(0, 0, 576, pageModeHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                pm.printPageModeRectangle(0, 0, 576, pageModeHeight, 2);
                // The header starts at y 80 (0 + 80).
                pageModePosY += pageModeHeaderYPos;
                // The header area starts at x 120 with width 456, so its right edge is 576, the
                // page width.
                pm.selectPageMode(120, pageModePosY, pageModeWidth, pageModeHeaderHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                // Sets the vertical position to 24, the header area's full height.
                pm.setPageModeVerticalPosition(pageModeHeaderHeight);
                // Page mode text carries no trailing newlines, since each piece goes into its own
                // area.
                text = "Receipt Sample";
                break;

            default:
                break;
        }

        // Header style: bold, with the second scale doubled; the text printed is the mode's header
        // chosen above.
        pm.setCharacterFormatting(CharacterType.CHAR_TYPE_FONT_A, CharacterScale.CHAR_SCALE_X1, CharacterScale.CHAR_SCALE_X2,
                Underline.CHAR_UNDERLINE_NONE, Bold.CHAR_BOLD_ON, Reverse.CHAR_REVERSE_OFF, Rotate.ROTATE_NONE);
        pm.printText(text);

        // In standard mode this line is printed later together with the item list; in page mode it
        // is printed in its own area below.
        String receiptNo = "No.123456789     03/04/11  12:49 PM\n";
        switch (mode) {
            case STANDARD_MODE:
                pm.setHorizontalPosition(0);
                pm.setCharacterFormatting(CharacterType.CHAR_TYPE_FONT_A, CharacterScale.CHAR_SCALE_X1, CharacterScale.CHAR_SCALE_X1,
                        Underline.CHAR_UNDERLINE_NONE, Bold.CHAR_BOLD_OFF, Reverse.CHAR_REVERSE_OFF, Rotate.ROTATE_NONE);
                break;

            case PAGE_MODE:
                // Each area starts below the previous one plus a gap.
                pageModePosY += pageModeHeaderHeight + 80;
                // x 78 plus width 498 again ends at 576.
                pm.selectPageMode(78, pageModePosY, 498, pageModeHeaderHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                pm.setPageModeVerticalPosition(pageModeHeaderHeight);
                pm.setCharacterFormatting(CharacterType.CHAR_TYPE_FONT_A, CharacterScale.CHAR_SCALE_X1, CharacterScale.CHAR_SCALE_X1,
                        Underline.CHAR_UNDERLINE_NONE, Bold.CHAR_BOLD_OFF, Reverse.CHAR_REVERSE_OFF, Rotate.ROTATE_NONE);
                receiptNo = "No.123456789     03/04/11  12:49 PM";
                pm.printText(receiptNo);
                break;

            default:
                break;
        }

        // beginLine is the gap of 40 left between the later page mode sections.
        int beginLine = 40;
        int pageModeLinePosX = 96;
        int pageModeLineWidth = 480;
        int pageModeLineHeight = 714;

        // The item list is the same in both modes, with each row padded to the 32-character width
        // of the dashed lines.
        StringBuilder buf = new StringBuilder();

        text = "--------------------------------\n";
        buf.append(text).append("GRILLED CHICKEN BREAST   $ 18.50\n");
        buf.append("SIRLOIN STEAK            $ 32.00\n");
        buf.append("ROAST LAMB               $ 20.00\n");
        buf.append("SALAD                    $ 10.00\n");
        buf.append("COKE                     $  3.50\n");
        buf.append("COKE                     $  3.50\n");
        buf.append("ICE CREAM                $  5.00\n");
        buf.append("CHINESE NOODLE           $ 15.00\n");
        buf.append("SUKIYAKI                 $ 30.00\n");
        buf.append("SANDWICH                 $ 10.00\n");
        buf.append("PIZZA                    $ 20.00\n");
        buf.append("TEA                      $  3.50\n");
        buf.append("COFFEE                   $  3.50\n\n");
        buf.append("--------------------------------\n");
        buf.append("        SUBTOTAL        $ 174.50\n");
        buf.append("        SALES TAX       $   8.73\n");
        buf.append("        TOTAL           $ 183.23\n\n");
        buf.append("Thank you and see you again!\n");

        text = buf.toString();

        switch (mode) {
            case STANDARD_MODE:
                pm.setHorizontalPosition(0);
                // Standard mode prints the receipt number and items in one call, then feeds two
                // lines.
                pm.printText(receiptNo + text);
                pm.feedLine(2);
                break;
            case PAGE_MODE:
                // Trace: 184 + 24 + 40 gives y 248 for the item list.
                pageModePosY += pageModeHeaderHeight + beginLine;

                // x 96 plus width 480 ends at 576; the area is 714 high to fit the list.
                pm.selectPageMode(pageModeLinePosX, pageModePosY, pageModeLineWidth, pageModeLineHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                pm.setPageModeVerticalPosition(24);
                pm.printText(text);
                break;
            default:
                break;
        }

        int pageModeBCodePosX = 100;
        int pageModeBCodeWidth = 476;
        int pageModeBCodeHeight = 200;
        int pageModeBCodeHeightPos = 162;
        int pageModePosX = 150;

        switch (mode) {
            case STANDARD_MODE:
                pm.setStandardModeBarcodeDirection(Rotate.ROTATE_NONE);
                pm.setHorizontalPosition(0);
                break;
            case PAGE_MODE:
                // Trace: 248 + 714 + 40 gives y 1002 for the barcode.
                pageModePosY += pageModeLineHeight + beginLine;
                // x 100 plus width 476 ends at 576; the vertical position 162 set next matches the
                // barcode height passed to printBarcode.
                pm.selectPageMode(pageModeBCodePosX, pageModePosY, pageModeBCodeWidth, pageModeBCodeHeight, Direction.DIRECTION_LEFT_TO_RIGHT);
                pm.setPageModeVerticalPosition(pageModeBCodeHeightPos);
                break;
            default:
                break;
        }
        // UPC-A with 11 digits of data, human-readable text below in font A.
        pm.printBarcode(TypeBarcode.TYPE_BARCODE_UPC_A, "12345678905", ModuleWidthBarcode.MODULE_WIDTH_BARCODE_3,
                162, HriPositionBarcode.HRI_BARCODE_BOTTOM_FONT_A, NwRatioBarcode.NWRATIO_BARCODE_1TO2);

        switch (mode) {
            case STANDARD_MODE:
                pm.setHorizontalPosition(0);
                break;
            case PAGE_MODE:
                // Trace: 1002 + 200 + 40 gives y 1242; the 100-high area then ends at 1342, inside
                // the 1400 page.
                pageModePosY += pageModeBCodeHeight + beginLine;

                // x 150 plus width 426 ends at 576.
                pm.selectPageMode(pageModePosX, pageModePosY, 426, 100, Direction.DIRECTION_LEFT_TO_RIGHT);
                pm.setPageModeVerticalPosition(90);
                break;
            default:
                break;
        }
        pm.print2DCode(Type2DCode.TYPE_2DCODE_PDF417, "ABC0123", Mode2Dcode.MODE_2DCODE_PDF417_STANDARD,
                ModuleSize2Dcode.MODULE_SIZE_2DCODE_3, 10, 0, 0, ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_0);
        if (mode == PAGE_MODE) {
            // Page mode content is only printed here, as a whole; switching back to standard mode
            // lets the following feed to the cut position run in standard mode.
            pm.printPageModeData();
            pm.selectStandardMode();
        }
        pm.feedCutPosition();
        // Completes the transaction opened at the start of the method.
        pm.controlTransaction(TransactionFunction.TRANSACTION_PRINT);
    }

    /**
     * Show Progress Dialog.
     *
     * @param message The message to be displayed.
     * @return ProgressDialog.
     */
    public Dialog createProgressDialog(String message) {
        // Dismisses any dialog still held before replacing it, so only one progress dialog is
        // tracked at a time.
        if (mProgressDialog != null) {
            closeDialog();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.app_name);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(false);
        // Not cancelable, so it stays up until closeDialog is called, which the printing worker
        // posts when it finishes.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        return mProgressDialog;
    }

    /**
     * Close Progress Dialog.
     */
    public void closeDialog() {
        // Any exception from dismiss, including when no dialog is held, is ignored, and the field
        // is cleared either way so createProgressDialog starts fresh.
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
        }
        mProgressDialog = null;
    }
}
