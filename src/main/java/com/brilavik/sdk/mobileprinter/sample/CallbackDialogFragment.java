/*
 * Shows a live printer status panel in a dialog and keeps it updated from a status callback
 * registered on the printer connection. When the dialog starts, a background thread opens the
 * connection described by the fragment argument, using the configured socket keeping time and
 * Bluetooth security flag, and then registers the status listener. Each status report turns every
 * flag into text and a normal or abnormal color. Closing or cancelling the dialog stops the
 * callback, closes the connection and drops the shared mPrinterManager on another background
 * thread. The dialog is dismissed only after that work is done.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilavik.sdk.mobileprinter.CallbackFunctionListener;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterModel;
import com.brilavik.sdk.mobileprinter.PrinterStatus;

/**
 * Dialog screen which set the callback function.
 */
public class CallbackDialogFragment extends CommandDialogFragment {

    private Button mButtonOffline;
    private TextView mTextViewOffline;
    private TextView mTextViewVoltageError;
    private TextView mTextViewHardwareError;
    private TextView mTextViewHeadTemperatureError;
    private TextView mTextViewOutOfPaperError;
    private TextView mTextViewPaperJamError;
    private TextView mTextViewCoverOpenError;
    private TextView mTextViewBatteryError;
    private TextView mTextViewFeedSwitchState;
    private TextView mTextViewPaperFeedState;
    private TextView mTextViewReturnWaitingState;
    private TextView mTextViewFlashMemoryRewriting;
    private TextView mTextViewBatteryState;

    /**
     * Listener for handling a press of the close callback button.
     */
    private View.OnClickListener mCloseConnectionListener = new View.OnClickListener() {
        // Runs the same shutdown as cancelling the dialog, which also dismisses the fragment once
        // the connection is closed.
        @Override
        public void onClick(View v) {
            closePrinterManager();
        }
    };

    /**
     * Listener for handling callback state.
     */
    private CallbackFunctionListener mStateCallbackListener = new CallbackFunctionListener() {
        // The offline flag is always shown first. When it is set, the other views are reset rather
        // than filled from this status. Otherwise every remaining view is rewritten from this one
        // report, so no earlier value is left on screen.
        @Override
        public void onStatusChanged(PrinterStatus printerStatus) {
            /**
              If it comes here, the printer status has changed.
              The PrinterStatus object passed as a parameter holds the printer status
              At that time
             */
            setTextOfflineOrOnline(printerStatus.getErrOffline(), mButtonOffline, mTextViewOffline);

            // While offline, the twelve detail views show the none text in the normal color
            // instead of this report's flags.
            if (printerStatus.getErrOffline()) {
                clearAllStatusView();
                return;
            }

            // For each flag, true shows the err text in the abnormal color and false shows the no
            // text in the normal color.
            setTextNoOrErr(printerStatus.getErrVoltage(), mTextViewVoltageError);
            setTextNoOrErr(printerStatus.getErrHardware(), mTextViewHardwareError);
            setTextNoOrErr(printerStatus.getErrHeadTemperature(), mTextViewHeadTemperatureError);
            setTextNoOrErr(printerStatus.getErrOutOfPaper(), mTextViewOutOfPaperError);
            setTextNoOrErr(printerStatus.getErrMarkPaperJam(), mTextViewPaperJamError);
            setTextNoOrErr(printerStatus.getErrCoverOpen(), mTextViewCoverOpenError);
            setTextNoOrErr(printerStatus.getErrBattery(), mTextViewBatteryError);
            // The feed switch and paper feed states use their own wording, but they follow the
            // same rule: true is drawn in the abnormal color.
            setTextOffOrOn(printerStatus.getStateFeedSwitch(), mTextViewFeedSwitchState);
            setTextStopOrFeeding(printerStatus.getStatePaperFeed(), mTextViewPaperFeedState);
            setTextNoOrErr(printerStatus.getStateReturnWaiting(), mTextViewReturnWaitingState);
            setTextNoOrErr(printerStatus.getStateFlashMemoryRewriting(), mTextViewFlashMemoryRewriting);
            // The battery state is an int, not a flag, so it goes through a separate mapping.
            setTextBatteryLevel(printerStatus.getStateBattery(), mTextViewBatteryState);
        }
    };

    /**
     * Resets all twelve detail views to the none text in the normal color. The offline button and
     * offline text are left alone because the caller has already set them. The widget fields must
     * already be bound by setupWidgets, or this throws a NullPointerException.
     */
    public void clearAllStatusView() {
        mTextViewVoltageError.setTextColor(getColor(R.color.callback_normal));
        mTextViewVoltageError.setText(getString(R.string.text_view_none));
        mTextViewHardwareError.setTextColor(getColor(R.color.callback_normal));
        mTextViewHardwareError.setText(getString(R.string.text_view_none));
        mTextViewHeadTemperatureError.setTextColor(getColor(R.color.callback_normal));
        mTextViewHeadTemperatureError.setText(getString(R.string.text_view_none));
        mTextViewOutOfPaperError.setTextColor(getColor(R.color.callback_normal));
        mTextViewOutOfPaperError.setText(getString(R.string.text_view_none));
        mTextViewPaperJamError.setTextColor(getColor(R.color.callback_normal));
        mTextViewPaperJamError.setText(getString(R.string.text_view_none));
        mTextViewCoverOpenError.setTextColor(getColor(R.color.callback_normal));
        mTextViewCoverOpenError.setText(getString(R.string.text_view_none));
        mTextViewBatteryError.setTextColor(getColor(R.color.callback_normal));
        mTextViewBatteryError.setText(getString(R.string.text_view_none));
        mTextViewFeedSwitchState.setTextColor(getColor(R.color.callback_normal));
        mTextViewFeedSwitchState.setText(getString(R.string.text_view_none));
        mTextViewPaperFeedState.setTextColor(getColor(R.color.callback_normal));
        mTextViewPaperFeedState.setText(getString(R.string.text_view_none));
        mTextViewReturnWaitingState.setTextColor(getColor(R.color.callback_normal));
        mTextViewReturnWaitingState.setText(getString(R.string.text_view_none));
        mTextViewFlashMemoryRewriting.setTextColor(getColor(R.color.callback_normal));
        mTextViewFlashMemoryRewriting.setText(getString(R.string.text_view_none));
        mTextViewBatteryState.setTextColor(getColor(R.color.callback_normal));
        mTextViewBatteryState.setText(getString(R.string.text_view_none));
    }

    /**
     * Return the object of {@link CallbackDialogFragment}.
     * <p>Hold the ConnectionInformation object containing
     * the connection information as the fragment argument.
     * </p>
     *
     * @param info ConnectionInformation class data
     * @return The object of {@link CallbackDialogFragment}
     */
    public static CallbackDialogFragment newInstance(ConnectionInformation info) {
        // ConnectionInformation is passed with putSerializable, so it must implement Serializable.
        // It is stored under MainActivity.CONN_INFO so that it survives the fragment being
        // recreated.
        CallbackDialogFragment fragment = new CallbackDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MainActivity.CONN_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with no parent and handed to setLayout before the base class
        // builds the dialog.
        View view = inflater.inflate(R.layout.callback_dialog, null);
        setLayout(view);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with the back key, shuts the connection down the same
        // way the close button does.
        super.onCancel(dialog);

        closePrinterManager();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A connection that is already open is not opened again when the dialog is restarted, so
        // only one callback registration is made per open. After a failed open the manager is
        // dropped and nothing is opened.
        if (mPrinterManager != null && !mPrinterManager.isOpened()) {
            openPrinterManager();
        }
    }

    /**
     * Binds every status view from mLayout. Until this runs, the fields are null, and both the
     * status listener and clearAllStatusView depend on them.
     */
    @Override
    protected void setupWidgets() {
        mButtonOffline = (Button) mLayout.findViewById(R.id.btn_callback_offline_color);
        mTextViewOffline = (TextView) mLayout.findViewById(R.id.tv_callback_offline_status);
        mTextViewVoltageError = (TextView) mLayout.findViewById(R.id.tv_voltage_error);
        mTextViewHardwareError = (TextView) mLayout.findViewById(R.id.tv_hardware_error);
        mTextViewHeadTemperatureError = (TextView) mLayout.findViewById(R.id.tv_head_temperature_error);
        mTextViewOutOfPaperError = (TextView) mLayout.findViewById(R.id.tv_out_of_paper_error);
        mTextViewPaperJamError = (TextView) mLayout.findViewById(R.id.tv_paper_jam_error);
        mTextViewCoverOpenError = (TextView) mLayout.findViewById(R.id.tv_cover_open_error);
        mTextViewBatteryError = (TextView) mLayout.findViewById(R.id.tv_battery_error);
        mTextViewFeedSwitchState = (TextView) mLayout.findViewById(R.id.tv_feed_switch_state);
        mTextViewPaperFeedState = (TextView) mLayout.findViewById(R.id.tv_paper_feed_state);
        mTextViewReturnWaitingState = (TextView) mLayout.findViewById(R.id.tv_return_waiting_state);
        mTextViewFlashMemoryRewriting = (TextView) mLayout.findViewById(R.id.tv_flash_memory_rewriting);
        mTextViewBatteryState = (TextView) mLayout.findViewById(R.id.tv_battery_state);

        Button closeButton = (Button) mLayout.findViewById(R.id.btn_callback_close);
        // The close button is the explicit way to stop the callback and close the connection.
        closeButton.setOnClickListener(mCloseConnectionListener);
    }

    /**
     * Open printer connection.
     */
    private void openPrinterManager() {
        // The cast needs the host activity to be a MainActivity, and fails with ClassCastException
        // otherwise.
        final MainActivity activity = (MainActivity) getActivity();

        /* Show a dialog during the processing time */
        activity.createProgressDialog(getString(R.string.dialog_message)).show();

        // The printer interface is chosen from mInfo on the calling thread, before the worker
        // starts.
        final PrinterInterface printerInterface = getPrinterIf(mInfo);

        // Opening blocks, so it runs on a worker thread while the progress dialog is showing. Both
        // success and failure end in the finally block, which posts closeDialog through the
        // activity's handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    applySettingWithCurrentProperty();

                    // The property values are stored in fields and then passed straight to open.
                    mSocketKeepingTime = getPropertyInt("socket_keeping_time");
                    mBtSecure = getPropertyBool("bt_secure");

                    // The model is fixed to PRN_MODEL_MP_A40. The address comes from the
                    // connection information given to newInstance.
                    mPrinterManager.open(printerInterface, PrinterModel.PRN_MODEL_MP_A40,
                            mInfo.getAddress(), mSocketKeepingTime, mBtSecure);

                    // The listener is registered only when open reports success, so a status
                    // callback never starts on a closed connection.
                    if (mPrinterManager.isOpened()) {
                        /**
                          This is to run the callback function.
                          To enable to retrieve a printer status from the printer status callback of the host,
                          we have to set it.
                        */
                        mPrinterManager.startCallbackFunction(mStateCallbackListener);
                    }
                } catch (PrinterException e) {
                    // The error is shown first, then the connection is cleaned up. A second
                    // failure during close is shown as well.
                    popPrinterExceptionDialog(e.getErrorCode());

                    try {
                        if (mPrinterManager.isOpened()) {
                            mPrinterManager.close();
                        }
                    } catch (PrinterException ex) {
                        popPrinterExceptionDialog(ex.getErrorCode());
                    }

                    // With the manager set to null, closePrinterManager's null checks later skip
                    // both stopping and closing.
                    mPrinterManager = null;
                } finally {
                    /* Close the dialog screen after the processing is over */
                    activity.mHandler.post(new Runnable() {
                        public void run() {
                            activity.closeDialog();
                        }
                    });
                }
            }
        }, "Register callback").start();
    }

    /**
     * Close the printer connection.
     */
    private void closePrinterManager() {
        // Both this method and openPrinterManager share mPrinterManager across their worker
        // threads. Each clears it once it has finished.
        final MainActivity activity = (MainActivity) getActivity();

        /* Show a dialog during the processing time */
        activity.createProgressDialog(getString(R.string.dialog_message)).show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The null check covers a manager that was already dropped by a failed open or
                    // an earlier close.
                    if (mPrinterManager != null && mPrinterManager.isOpened()) {
                        /* To stop the callback function, we have to set it */
                        mPrinterManager.stopCallbackFunction();
                    }
                } catch (PrinterException e) {
                    popPrinterExceptionDialog(e.getErrorCode());
                } finally {
                    // Closing sits in finally so that the connection is still closed when stopping
                    // the callback throws.
                    try {
                        if (mPrinterManager != null && mPrinterManager.isOpened()) {
                            mPrinterManager.close();
                        }
                    } catch (PrinterException e) {
                        popPrinterExceptionDialog(e.getErrorCode());
                    }

                    // Clearing the manager means a repeated close, such as a cancel after the
                    // close button, finds nothing to do.
                    mPrinterManager = null;

                    /* Close the dialog screen after the processing is over */
                    activity.mHandler.post(new Runnable() {
                        public void run() {
                           // The progress dialog is closed before this fragment is dismissed. Both
                           // run through the activity's handler, not on the worker thread.
                           activity.closeDialog();
                           CallbackDialogFragment.this.dismiss();
                        }
                    });
                }
            }
        }, "Unregister callback").start();
    }

    /**
     * Offline paints the button red and shows the offline text. Online paints it green and shows
     * the online text.
     */
    private void setTextOfflineOrOnline(boolean value, Button button, TextView textView) {
        if (value) {
            button.setBackgroundColor(getColor(R.color.red));
            textView.setText(getString(R.string.text_view_offline));
        } else {
            button.setBackgroundColor(getColor(R.color.green));
            textView.setText(getString(R.string.text_view_online));
        }
    }

    /**
     * Used for error flags and for the return waiting and flash rewriting states alike.
     */
    private void setTextNoOrErr(boolean value, TextView textView) {
        if (value) {
            textView.setTextColor(getColor(R.color.callback_abnormal));
            textView.setText(getString(R.string.text_view_err));
        } else {
            textView.setTextColor(getColor(R.color.callback_normal));
            textView.setText(getString(R.string.text_view_no));
        }
    }

    /**
     * True shows the on text in the abnormal color, and false shows the off text in the normal
     * color.
     */
    private void setTextOffOrOn(boolean value, TextView textView) {
        if (value) {
            textView.setTextColor(getColor(R.color.callback_abnormal));
            textView.setText(getString(R.string.text_view_on));
        } else {
            textView.setTextColor(getColor(R.color.callback_normal));
            textView.setText(getString(R.string.text_view_off));
        }
    }

    /**
     * True shows the feeding text in the abnormal color, and false shows the stop text in the
     * normal color.
     */
    private void setTextStopOrFeeding(boolean value, TextView textView) {
        if (value) {
            textView.setTextColor(getColor(R.color.callback_abnormal));
            textView.setText(getString(R.string.text_view_feeding));
        } else {
            textView.setTextColor(getColor(R.color.callback_normal));
            textView.setText(getString(R.string.text_view_stop));
        }
    }

    /**
     * Values 0 to 4 map to fixed labels in reverse order: 1 gives "Level4" and 4 gives "Level1".
     * Any other value, for example 5 or -1, gives "Err".
     */
    private void setTextBatteryLevel(int value, TextView textView) {
        // The color starts as normal, and only the fallback branch changes it. It is applied once
        // after the chain, so every branch sets both the text and the color.
        int colorId = getColor(R.color.callback_normal);

        if (value == 0) {
            textView.setText("NONE");
        } else if (value == 1) {
            textView.setText("Level4");
        } else if (value == 2) {
            textView.setText("Level3");
        } else if (value == 3) {
            textView.setText("Level2");
        } else if (value == 4) {
            textView.setText("Level1");
        } else {
            colorId = getColor(R.color.callback_abnormal);
            textView.setText("Err");
        }

        textView.setTextColor(colorId);
    }

    /**
     * Resolves a color resource to an ARGB int against the fragment's context, through
     * ContextCompat so that it works on every API level.
     */
    private int getColor(int colorResource) {
        return ContextCompat.getColor(getContext(), colorResource);
    }
}
