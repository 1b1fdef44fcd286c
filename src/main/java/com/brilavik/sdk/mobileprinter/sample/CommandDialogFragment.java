/*
 * Hosts a printer settings or command dialog whose subclasses build the layout and send one
 * request over a printer connection. onCreateDialog takes the shared PrinterManager and the
 * connection details from the arguments, then calls setupWidgets on the layout the subclass has
 * set. doRequest shows a progress dialog and starts a worker thread. The thread pushes the saved
 * timeouts and character sets to the manager, opens the connection, runs mRequestSender and
 * reports the result or error code in a popup. It then closes the connection if it is open and
 * hides the progress dialog on the UI thread. Settings persist in a private SharedPreferences
 * file, clamped to fixed ranges when saved.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.brilavik.sdk.mobileprinter.CharacterSet;
import com.brilavik.sdk.mobileprinter.ErrorCode;
import com.brilavik.sdk.mobileprinter.InternationalCharacterSet;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterManager;
import com.brilavik.sdk.mobileprinter.PrinterModel;

/**
 * Subclasses must call setLayout before super.onCreateDialog and assign mRequestSender before
 * doRequest, because both are used without null checks.
 */
public class CommandDialogFragment extends DialogFragment {
    public static final String KEY_SOCKET_KEEPING_TIME = "socket_keeping_time";
    public static final String KEY_WRITE_TIMEOUT = "write_timeout";
    public static final String KEY_RESPONSE_TIMEOUT = "response_timeout";
    public static final String KEY_CHAR_SET = "character_set";
    public static final String KEY_INT_CHAR_SET = "int_character_set";
    public static final String KEY_BT_SECURE = "bt_secure";
    public static final String KEY_PREF_SETTING = "preference_setting";

    protected static final int DEFAULT_SOCKET_KEEPING_TIME = 300;
    protected static final int DEFAULT_WRITE_TIMEOUT = 10000;
    protected static final int DEFAULT_RESPONSE_TIMEOUT = 10000;
    protected static final boolean DEFAULT_BT_SECURE = true;
    private static final int TIMEOUT_MIN = 1000;
    private static final int TIMEOUT_MAX = 90000;
    private static final int SOCKET_KEEPING_TIME_MIN = 60;
    /**
     * The socket keeping time may never exceed its default, so saved values fall in 60..300, and
     * timeouts fall in 1000..90000.
     */
    private static final int SOCKET_KEEPING_TIME_MAX = DEFAULT_SOCKET_KEEPING_TIME;

    /**
     * Overwritten from preferences on the worker thread just before each open, so these hold the
     * values used for the most recent connection.
     */
    protected int mSocketKeepingTime = DEFAULT_SOCKET_KEEPING_TIME;
    protected boolean mBtSecure = DEFAULT_BT_SECURE;
    protected PrinterManager mPrinterManager;
    /**
     * Runs on the worker thread after the connection opens, and the string it returns becomes the
     * body of the info popup.
     */
    protected RequestSender mRequestSender;
    protected LinearLayout mLayout;
    protected ConnectionInformation mInfo;

    private Activity mActivity;
    /**
     * Static, so a single result popup is allowed across all instances of this fragment and its
     * subclasses at a time.
     */
    private static boolean mDialogDisplaying = false;
    /**
     * Set by each doRequest and read when OK is pressed on the result popup, to decide whether the
     * whole fragment closes too.
     */
    private boolean mIsDismiss = false;

    public interface RequestSender {
        String onRequestSend() throws PrinterException;
    }

    protected void setLayout(View layout) { mLayout = (LinearLayout) layout; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPrinterManager = MainActivity.sPrinterManager;
        mActivity = getActivity();
        // setupWidgets runs before the builder uses mLayout, so a subclass's widgets are wired up
        // by the time the dialog is created.
        setupWidgets();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(mLayout);
        Dialog df = builder.create();
        final int softInputModeStateAlwaysHidden = 3;
        // Value 3 is the standard soft input state that keeps the keyboard hidden when the dialog
        // window opens.
        df.getWindow().setSoftInputMode(softInputModeStateAlwaysHidden);
        mInfo = (ConnectionInformation) getArguments()
                .getSerializable(MainActivity.CONN_INFO);
        return df;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the field only; a worker thread already started keeps its own local reference to
        // the manager.
        mPrinterManager = null;
        super.onDismiss(dialog);
    }

    protected void doRequest(boolean dismiss) {
        mIsDismiss = dismiss;
        final MainActivity activity = (MainActivity) getActivity();
        activity.createProgressDialog(getString(R.string.dialog_message)).show();

        final PrinterInterface itf = getPrinterIf(mInfo);
        // onDismiss may set mPrinterManager to null while the thread runs, so the thread opens and
        // closes the manager through its own reference.
        final PrinterManager manager = mPrinterManager;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Settings go to the manager before open. They are read through the
                    // mPrinterManager field, not the local copy, so this step needs the fragment
                    // to still be attached.
                    applySettingWithCurrentProperty();
                    mSocketKeepingTime = getPropertyInt(KEY_SOCKET_KEEPING_TIME);
                    mBtSecure = getPropertyBool(KEY_BT_SECURE);

                    manager.open(itf, PrinterModel.PRN_MODEL_MP_A40, mInfo.getAddress(), mSocketKeepingTime, mBtSecure);
                    String aDetail = mRequestSender.onRequestSend();
                    // Any PrinterException from open or from the request skips this popup and goes
                    // to the error popup instead.
                    popInfoDialog(aDetail);
                } catch (PrinterException e) {
                    popPrinterExceptionDialog(e.getErrorCode());
                } finally {
                    // Close is only attempted when the manager reports it is opened.
                    if (manager != null) {
                        if (manager.isOpened()) {
                            try {
                                manager.close();
                            } catch (PrinterException e) {
                                popPrinterExceptionDialog(e.getErrorCode());
                            }
                        }
                    }
                    // Runs after success or failure, so the progress dialog is closed in every
                    // case that reaches the finally block.
                    activity.mHandler.post(new Runnable() {
                        public void run() {
                            activity.closeDialog();
                        }
                    });
                }
            }
        }, "Opening").start();
    }

    /**
     * Maps the numeric connection type to an SDK interface: 1 gives TCP, 2 gives Bluetooth, 3
     * gives USB, and any other value falls back to Bluetooth.
     */
    public PrinterInterface getPrinterIf(ConnectionInformation info) {
        final int tcp = 1;
        final int blueTooth = 2;
        final int usb = 3;

        PrinterInterface printerInterface = PrinterInterface.PRN_IF_BT;
        switch (info.getType()) {
        case tcp:
            printerInterface = PrinterInterface.PRN_IF_TCP;
            break;
        case blueTooth:
            printerInterface = PrinterInterface.PRN_IF_BT;
            break;
        case usb:
            printerInterface = PrinterInterface.PRN_IF_USB;
            break;
        default:
            break;
        }
        return printerInterface;
    }

    protected void applySetting(int writeTimeout, int responseTimeout, CharacterSet characterSet, InternationalCharacterSet internationalCharacterSet) throws PrinterException {
        mPrinterManager.setWriteTimeout(writeTimeout);
        mPrinterManager.setResponseTimeout(responseTimeout);
        mPrinterManager.selectCharacterSet(characterSet);
        mPrinterManager.selectInternationalCharacterSet(internationalCharacterSet);
    }

    /**
     * Reads the four stored values, with per-key defaults when unset, and applies them in one
     * call. If a setter throws, the setters after it are skipped.
     */
    protected void applySettingWithCurrentProperty() throws PrinterException {
        int writeTimeout = getPropertyInt(KEY_WRITE_TIMEOUT);
        int responseTimeout = getPropertyInt(KEY_RESPONSE_TIMEOUT);
        CharacterSet charSet = getPropertyCharacterSet(KEY_CHAR_SET);
        InternationalCharacterSet intCharSet = getPropertyIntCharacterSet(KEY_INT_CHAR_SET);
        applySetting(writeTimeout, responseTimeout, charSet, intCharSet);
    }

    /**
     * Clamps the three numbers before saving, for example 30 becomes 60 seconds and 120000 becomes
     * 90000 ms, then replaces the whole preference file.
     */
    protected void setProperty(int socketKeepingTime, int writeTimeout, int responseTimeout,
                               boolean btSecure, CharacterSet charSet, InternationalCharacterSet intCharSet) {
        int socketKeepingFixed = roundValue(KEY_SOCKET_KEEPING_TIME, socketKeepingTime);
        int writeTimeoutFixed = roundValue(KEY_WRITE_TIMEOUT, writeTimeout);
        int responseTimeoutFixed = roundValue(KEY_RESPONSE_TIMEOUT, responseTimeout);

        SharedPreferences prefs = getSharedPreference();
        SharedPreferences.Editor editor = prefs.edit();
        // clear() wipes every key in this file, including any stored by other code, so only the
        // six keys written below remain after commit.
        editor.clear();
        editor.putInt(KEY_SOCKET_KEEPING_TIME, socketKeepingFixed);
        editor.putInt(KEY_WRITE_TIMEOUT, writeTimeoutFixed);
        editor.putInt(KEY_RESPONSE_TIMEOUT, responseTimeoutFixed);
        editor.putBoolean(KEY_BT_SECURE, btSecure);
        // The character set is stored by code page, while the international set is stored by its
        // toString form; the getters match on these same forms.
        editor.putString(KEY_CHAR_SET, charSet.getCodePage());
        editor.putString(KEY_INT_CHAR_SET, intCharSet.toString());
        editor.commit();
    }

    /**
     * Unlike setProperty, this updates only the two character-set keys and leaves the timeouts and
     * Bluetooth flag untouched.
     */
    protected void setLocaleProperty(CharacterSet charSet, InternationalCharacterSet intCharSet) {
        SharedPreferences prefs = getSharedPreference();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_CHAR_SET);
        editor.remove(KEY_INT_CHAR_SET);
        editor.putString(KEY_CHAR_SET, charSet.getCodePage());
        editor.putString(KEY_INT_CHAR_SET, intCharSet.toString());
        editor.commit();
    }

    /**
     * Keys other than the three numeric settings are returned unchanged.
     */
    private int roundValue(String key, int value) {
        int roundedValue = value;
        switch (key) {
        case KEY_SOCKET_KEEPING_TIME:
            if (roundedValue < SOCKET_KEEPING_TIME_MIN) {
                roundedValue = SOCKET_KEEPING_TIME_MIN;
            }
            if (SOCKET_KEEPING_TIME_MAX < value) {
                roundedValue = SOCKET_KEEPING_TIME_MAX;
            }
            break;
        case KEY_WRITE_TIMEOUT:
        case KEY_RESPONSE_TIMEOUT:
            if (roundedValue < TIMEOUT_MIN) {
                roundedValue = TIMEOUT_MIN;
            }
            if (TIMEOUT_MAX < value) {
                roundedValue = TIMEOUT_MAX;
            }
            break;
        default:
            break;
        }
        return roundedValue;
    }

    /**
     * Unset keys fall back to the matching default, for example write_timeout gives 10000. Any
     * other key defaults to 0.
     */
    protected int getPropertyInt(String key) {
        SharedPreferences prefs = getSharedPreference();
        int defaultValue = 0;
        switch (key) {
        case KEY_SOCKET_KEEPING_TIME:
            defaultValue = DEFAULT_SOCKET_KEEPING_TIME;
            break;
        case KEY_WRITE_TIMEOUT:
            defaultValue = DEFAULT_WRITE_TIMEOUT;
            break;
        case KEY_RESPONSE_TIMEOUT:
            defaultValue = DEFAULT_RESPONSE_TIMEOUT;
            break;
        default:
            break;
        }
        return prefs.getInt(key, defaultValue);
    }

    protected boolean getPropertyBool(String key) {
        SharedPreferences prefs = getSharedPreference();
        // Every key uses DEFAULT_BT_SECURE (true) as its fallback.
        return prefs.getBoolean(key, DEFAULT_BT_SECURE);
    }

    /**
     * Needs a non-null mPrinterManager. If no stored value matches any code page, it returns the
     * manager's current character set.
     */
    protected CharacterSet getPropertyCharacterSet(String key) {
        SharedPreferences prefs = getSharedPreference();
        CharacterSet defCharSet = mPrinterManager.getCharacterSet();
        String codePage = prefs.getString(key, defCharSet.toString());
        for (CharacterSet charSet : CharacterSet.values()) {
            if (codePage.equals(charSet.getCodePage())) {
                return charSet;
            }
        }
        return defCharSet;
    }

    /**
     * Matches the stored string against each enum constant's toString form, and otherwise returns
     * the manager's current international set.
     */
    protected InternationalCharacterSet getPropertyIntCharacterSet(String key) {
        SharedPreferences prefs = getSharedPreference();
        InternationalCharacterSet defIntCharSet = mPrinterManager.getInternationalCharacterSet();
        String codePage = prefs.getString(key, defIntCharSet.toString());
        for (InternationalCharacterSet intCharSet : InternationalCharacterSet.values()) {
            if (codePage.equals(intCharSet.toString())) {
                return intCharSet;
            }
        }
        return defIntCharSet;
    }

    protected void setupWidgets() { }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Depends on mActivity, so it only works after onCreateDialog or setActivity has run.
     */
    private SharedPreferences getSharedPreference() {
        return mActivity.getSharedPreferences(KEY_PREF_SETTING, Context.MODE_PRIVATE);
    }

    public void popInfoDialog(String msg) {
        popDialog(mActivity.getString(R.string.printer_info_title), msg);
    }

    public void popPrinterExceptionDialog(ErrorCode code) {
        popDialog(mActivity.getString(R.string.printer_exception_title), mActivity.getString(R.string.err_code_msg) + code);
    }

    public void popDialog(final String title, final String msg) {
        // While a popup is showing, later calls are dropped, including an error from close that
        // follows a request error.
        if (!mDialogDisplaying) {
            mDialogDisplaying = true;
            // doRequest calls this from the worker thread, so building and showing the popup is
            // handed to the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.setPositiveButton(mActivity.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mDialogDisplaying = false;
                            // Closes the command dialog as well when the last doRequest asked for
                            // it. Cancelling the popup only resets the flag.
                            if (mIsDismiss) {
                                dismiss();
                            }
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mDialogDisplaying = false;
                        }
                    });
                    AlertDialog prtErrDialog = builder.create();
                    prtErrDialog.show();
                }
            });
        }
    }
}
