/*
 * Sets the printer's log file size. The layout is inflated and installed before the base dialog is
 * created, so the base class can wire the spinner and buttons through setupWidgets. The spinner
 * listener stores the chosen size, and Apply sends it to the shared PrinterManager with a fixed
 * level. The result or the printer error code is shown in a popup. Cancel simply dismisses the
 * dialog.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brilavik.sdk.mobileprinter.LogFileSize;
import com.brilavik.sdk.mobileprinter.PrinterException;

/**
 * Printer Log Setting Dialog
 *
 */
public class LogSettingDialogFragment extends CommandDialogFragment {

    /**
     * Null until the spinner reports a selection, and it is sent as-is when Apply is pressed.
     */
    private LogFileSize mFileSize;

    private static final int LOG_LEVEL = 0;
    /**
     * Indexed by spinner position, so its order and length must match the entries of
     * R.array.log_file_size.
     */
    private static final LogFileSize[] sTypeFileSize = {
            LogFileSize.LOG_FILE_SIZE_1MB,
            LogFileSize.LOG_FILE_SIZE_5MB,
            LogFileSize.LOG_FILE_SIZE_10MB,
            LogFileSize.LOG_FILE_SIZE_50MB,
    };

    public static LogSettingDialogFragment newInstance(ConnectionInformation info) {
        LogSettingDialogFragment df = new LogSettingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MainActivity.CONN_INFO, info);
        df.setArguments(args);
        return df;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout settingLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.log_setting_dialog, null);
        setLayout(settingLayout);
        // Must come after setLayout, because the base class reads mLayout while setting up the
        // widgets.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        Spinner spFileSize = (Spinner) mLayout.findViewById(R.id.sp_log_file_size);
        ArrayAdapter<CharSequence> adapterLogFileSize = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.log_file_size,
                android.R.layout.simple_spinner_item
        );
        adapterLogFileSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFileSize.setAdapter(adapterLogFileSize);
        spFileSize.setOnItemSelectedListener(mFileSizeListener);

        Button btnApply = (Button) mLayout.findViewById(R.id.btn_log_apply);
        btnApply.setOnClickListener(mApplyListener);

        Button btnCancel = (Button) mLayout.findViewById(R.id.btn_log_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Calls the shared manager directly on the UI thread, without the worker thread or the open
     * call that doRequest uses, and always passes LOG_LEVEL 0.
     */
    private void applySetting() {
        try {
            mPrinterManager.setLog(LOG_LEVEL, mFileSize);
            popInfoDialog(getString(R.string.setting_ok_msg));
        } catch (PrinterException e) {
            popPrinterExceptionDialog(e.getErrorCode());
        }
    }

    private AdapterView.OnItemSelectedListener mFileSizeListener
            = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mFileSize = sTypeFileSize[position];
        }
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, it falls back to the first entry, the 1 MB size.
            mFileSize = sTypeFileSize[0];
        }
    };

    private View.OnClickListener mApplyListener = new View.OnClickListener() {
        public void onClick(View v) {
            applySetting();
        }
    };
}
