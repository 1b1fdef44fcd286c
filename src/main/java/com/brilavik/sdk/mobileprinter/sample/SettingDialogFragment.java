/*
 * Shows the printer settings loaded from stored properties and applies the user's changes. The
 * settings are socket keeping time, write and response timeouts, Bluetooth secure mode, code page
 * and international character set. setupWidgets reads the stored values into fields, then fills
 * the text boxes, spinners and radio buttons; the spinner listeners keep the two character-set
 * fields in step with the selection. Apply parses the text boxes into the fields and sends
 * timeouts and character sets through the base class's applySetting. Only if no PrinterException
 * is raised does it store every value with setProperty and confirm. Cancel closes the dialog
 * without saving.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brilavik.sdk.mobileprinter.CharacterSet;
import com.brilavik.sdk.mobileprinter.InternationalCharacterSet;
import com.brilavik.sdk.mobileprinter.PrinterException;

public class SettingDialogFragment extends CommandDialogFragment {

    /**
     * Spinner row positions index this array directly, so its order must match the entries of
     * R.array.code_page.
     */
    private static final CharacterSet[] sTypeCodePage = {
            CharacterSet.CODEPAGE_437,
            CharacterSet.CODEPAGE_KATAKANA,
            CharacterSet.CODEPAGE_850,
            CharacterSet.CODEPAGE_860,
            CharacterSet.CODEPAGE_863,
            CharacterSet.CODEPAGE_865,
            CharacterSet.CODEPAGE_857,
            CharacterSet.CODEPAGE_737,
            CharacterSet.CODEPAGE_1252,
            CharacterSet.CODEPAGE_866,
            CharacterSet.CODEPAGE_852,
            CharacterSet.CODEPAGE_858,
            CharacterSet.CODEPAGE_855,
            CharacterSet.CODEPAGE_864,
            CharacterSet.CODEPAGE_1250,
            CharacterSet.CODEPAGE_1251,
            CharacterSet.CODEPAGE_1253,
            CharacterSet.CODEPAGE_1254
    };

    /**
     * Spinner row positions index this array directly, so its order must match the entries of
     * R.array.international_char.
     */
    private static final InternationalCharacterSet[] sTypeInternationalChar = {
            InternationalCharacterSet.INT_CHAR_SET_USA,
            InternationalCharacterSet.INT_CHAR_SET_FRANCE,
            InternationalCharacterSet.INT_CHAR_SET_GERMANY,
            InternationalCharacterSet.INT_CHAR_SET_UNITED_KINGDOM,
            InternationalCharacterSet.INT_CHAR_SET_DENMARK_1,
            InternationalCharacterSet.INT_CHAR_SET_SWEDEN,
            InternationalCharacterSet.INT_CHAR_SET_ITALY,
            InternationalCharacterSet.INT_CHAR_SET_SPAIN_1,
            InternationalCharacterSet.INT_CHAR_SET_JAPAN,
            InternationalCharacterSet.INT_CHAR_SET_NORWAY,
            InternationalCharacterSet.INT_CHAR_SET_DENMARK_2,
            InternationalCharacterSet.INT_CHAR_SET_SPAIN_2,
            InternationalCharacterSet.INT_CHAR_SET_LATIN_AMERICA,
            InternationalCharacterSet.INT_CHAR_SET_ARABIA
    };

    /**
     * Starting values of 10000; setupWidgets replaces both with the stored properties before they
     * are shown.
     */
    private int                  mWriteTimeout = 10000;
    private int               mResponseTimeout = 10000;
    /**
     * Loaded from stored properties in setupWidgets and changed afterwards by the spinner
     * listeners.
     */
    private CharacterSet              mCodePage;
    private InternationalCharacterSet mInternationalChar;

    /**
     * Text boxes read by the Apply handler; their content must parse as an int.
     */
    private EditText mEditTextSocketKeepingTime;
    private EditText mEditTextWriteTimeout;
    private EditText mEditTextResponseTimeout;

    /**
     * Builds the fragment with the connection information stored in its arguments under
     * MainActivity.CONN_INFO.
     */
    public static SettingDialogFragment newInstance(ConnectionInformation connectionInfo) {
        SettingDialogFragment newInstance = new SettingDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MainActivity.CONN_INFO,
                connectionInfo);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is given to the base class before super.onCreateDialog is called;
        // setupWidgets later looks up its widgets in mLayout.
        setLayout(inflater.inflate(R.layout.setting_dialog, null));
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        // mSocketKeepingTime and mBtSecure are base-class fields; all stored values are loaded
        // before any widget is filled, so the widgets show them.
        mSocketKeepingTime = getPropertyInt("socket_keeping_time");
        mWriteTimeout = getPropertyInt("write_timeout");
        mResponseTimeout = getPropertyInt("response_timeout");
        mBtSecure = getPropertyBool("bt_secure");
        mCodePage = getPropertyCharacterSet("character_set");
        mInternationalChar = getPropertyIntCharacterSet("int_character_set");

        mEditTextSocketKeepingTime = (EditText) mLayout.findViewById(R.id.et_setting_socket_keeping_time);
        // Concatenating with "" turns the int into decimal text, for example 10000 becomes
        // "10000".
        mEditTextSocketKeepingTime.setText("" + mSocketKeepingTime);

        mEditTextWriteTimeout = (EditText) mLayout.findViewById(R.id.et_setting_write_timeout);
        mEditTextWriteTimeout.setText("" + mWriteTimeout);

        mEditTextResponseTimeout = (EditText) mLayout.findViewById(R.id.et_setting_response_timeout);
        mEditTextResponseTimeout.setText("" + mResponseTimeout);

        Spinner spinnerCodePage = (Spinner) mLayout.findViewById(R.id.sp_setting_code_page);
        ArrayAdapter<CharSequence> adapterCodePage = ArrayAdapter.createFromResource(
                getActivity(), R.array.code_page, android.R.layout.simple_spinner_item);
        adapterCodePage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCodePage.setAdapter(adapterCodePage);
        spinnerCodePage.setOnItemSelectedListener(mCodePageListener);
        // The row is found by looking up the stored code page; a value that is not listed, or
        // null, selects row 0.
        spinnerCodePage.setSelection(getPosition(mCodePage));

        Spinner spinnerInternationalChar = (Spinner) mLayout.findViewById(R.id.sp_setting_international_char);
        ArrayAdapter<CharSequence> adapterInternationalChar = ArrayAdapter.createFromResource(
                getActivity(), R.array.international_char, android.R.layout.simple_spinner_item);
        adapterInternationalChar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerInternationalChar.setAdapter(adapterInternationalChar);
        spinnerInternationalChar.setOnItemSelectedListener(mInternationalCharListener);
        spinnerInternationalChar.setSelection(getPosition(mInternationalChar));

        // Exactly one of the two radio buttons is checked to match the stored mode.
        if (mBtSecure) {
            RadioButton radioSecure = (RadioButton) mLayout.findViewById(R.id.rb_setting_bt_secure);
            radioSecure.setChecked(true);
        } else {
            RadioButton radioInsecure = (RadioButton) mLayout.findViewById(R.id.rb_setting_bt_insecure);
            radioInsecure.setChecked(true);
        }

        Button btnApply = (Button) mLayout.findViewById(R.id.btn_setting_apply);
        btnApply.setOnClickListener(mApplyListener);

        Button btnCancel = (Button) mLayout.findViewById(R.id.btn_setting_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void applySetting() {
        try {
            // Settings go to the printer first, and setProperty runs only if that succeeds, so a
            // PrinterException leaves stored properties unchanged and reports its error code.
            applySetting(mWriteTimeout, mResponseTimeout, mCodePage, mInternationalChar);
            setProperty(mSocketKeepingTime, mWriteTimeout, mResponseTimeout, mBtSecure, mCodePage, mInternationalChar);
            popInfoDialog(getString(R.string.setting_ok_msg));
        } catch (PrinterException pe) {
            popPrinterExceptionDialog(pe.getErrorCode());
        }
    }

    private View.OnClickListener mApplyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Fields are assigned one at a time, so a parse failure in a later box leaves
                // earlier fields updated but nothing applied or stored. For example, a valid
                // keeping time with an empty write timeout changes only mSocketKeepingTime.
                mSocketKeepingTime = getSocketKeepingTime();
                mWriteTimeout = getWriteTimeout();
                mResponseTimeout = getResponseTimeout();
                mBtSecure = getBtSecure();
                applySetting();
            } catch (NumberFormatException nfe) {
                // Integer.parseInt raises this for empty text, non-digits and values beyond int
                // range.
                popDialog(nfe.getClass().getSimpleName(), nfe.getMessage());
            }
        }
    };

    private AdapterView.OnItemSelectedListener mCodePageListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Row position indexes the array directly; for example, row 2 gives CODEPAGE_850.
            mCodePage = sTypeCodePage[position];
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, the first entry, CODEPAGE_437, is used.
            mCodePage = sTypeCodePage[0];
        }
    };

    private AdapterView.OnItemSelectedListener mInternationalCharListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Row position indexes the array directly; for example, row 1 gives
            // INT_CHAR_SET_FRANCE.
            mInternationalChar = sTypeInternationalChar[position];
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, the first entry, INT_CHAR_SET_USA, is used.
            mInternationalChar = sTypeInternationalChar[0];
        }
    };

    /**
     * Scans the whole array and returns the last index whose entry equals codePage, or 0 when none
     * matches, which selects the first row.
     */
    private int getPosition(CharacterSet codePage) {
        int position = 0;
        for (int i = 0; i < sTypeCodePage.length; i++) {
            if (sTypeCodePage[i].equals(codePage)) position = i;
        }
        return position;
    }

    /**
     * Same lookup for the international set: the last matching index, or 0 when none matches.
     */
    private int getPosition(InternationalCharacterSet internationalChar) {
        int position = 0;
        for (int i = 0; i < sTypeInternationalChar.length; i++) {
            if (sTypeInternationalChar[i].equals(internationalChar)) position = i;
        }
        return position;
    }

    private int getSocketKeepingTime() {
        // Throws NumberFormatException for text that is not an int; the Apply handler catches it.
        return Integer.parseInt(mEditTextSocketKeepingTime.getText().toString());
    }

    private int getWriteTimeout() {
        return Integer.parseInt(mEditTextWriteTimeout.getText().toString());
    }

    private int getResponseTimeout() {
        return Integer.parseInt(mEditTextResponseTimeout.getText().toString());
    }

    /**
     * Secure checked gives true and insecure checked gives false; with neither checked it falls
     * back to true.
     */
    private boolean getBtSecure() {
        RadioButton radioSecure = (RadioButton) mLayout.findViewById(R.id.rb_setting_bt_secure);
        RadioButton radioInsecure = (RadioButton) mLayout.findViewById(R.id.rb_setting_bt_insecure);
        if (radioSecure.isChecked()) return true;
        else if (radioInsecure.isChecked()) return false;
        else return true;
    }
}
