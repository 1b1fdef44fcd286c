/*
 * Shows a dialog where the user picks a barcode type, module width, HRI position and narrow/wide
 * ratio, enters the data and module height, and prints the barcode through the printer manager
 * inherited from CommandDialogFragment. Spinner listeners write the chosen enum values into fields
 * as soon as a selection is made. The text fields and radio buttons are read only when Print is
 * pressed. The print handler stores those values in fields and calls doRequest, and onRequestSend,
 * the RequestSender callback, passes every stored field to printBarcode.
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

import com.brilavik.sdk.mobileprinter.Alignment;
import com.brilavik.sdk.mobileprinter.HriPositionBarcode;
import com.brilavik.sdk.mobileprinter.ModuleWidthBarcode;
import com.brilavik.sdk.mobileprinter.NwRatioBarcode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.TypeBarcode;

public class BarcodeDialogFragment extends CommandDialogFragment implements CommandDialogFragment.RequestSender {
    /**
     * Each table is indexed directly by spinner position, so R.array.barcode_type must list its
     * labels in this same order and have no more entries than this table. For example, position 4
     * selects CODE39.
     */
    private static final TypeBarcode[] sType = {
            TypeBarcode.TYPE_BARCODE_UPC_A,
            TypeBarcode.TYPE_BARCODE_UPC_E,
            TypeBarcode.TYPE_BARCODE_JAN13,
            TypeBarcode.TYPE_BARCODE_JAN8,
            TypeBarcode.TYPE_BARCODE_CODE39,
            TypeBarcode.TYPE_BARCODE_ITF,
            TypeBarcode.TYPE_BARCODE_CODABAR,
            TypeBarcode.TYPE_BARCODE_CODE128,
            TypeBarcode.TYPE_BARCODE_CODE93,
            TypeBarcode.TYPE_BARCODE_JAN13_ADDON2,
            TypeBarcode.TYPE_BARCODE_JAN13_ADDON5,
            TypeBarcode.TYPE_BARCODE_GS1_OMNI_DIRECTIONAL,
            TypeBarcode.TYPE_BARCODE_GS1_TRUNCATED,
            TypeBarcode.TYPE_BARCODE_GS1_LIMITED,
            TypeBarcode.TYPE_BARCODE_GS1_EXPANDED
    };
    /**
     * Indexed by position in R.array.module_width. Position 0 yields MODULE_WIDTH_BARCODE_2, which
     * is also the fallback when nothing is selected.
     */
    private static final ModuleWidthBarcode[] sModuleWidth = {
            ModuleWidthBarcode.MODULE_WIDTH_BARCODE_2,
            ModuleWidthBarcode.MODULE_WIDTH_BARCODE_3,
            ModuleWidthBarcode.MODULE_WIDTH_BARCODE_4,
            ModuleWidthBarcode.MODULE_WIDTH_BARCODE_5,
            ModuleWidthBarcode.MODULE_WIDTH_BARCODE_6
    };
    /**
     * Indexed by position in R.array.hri_setting. Index 0, HRI_BARCODE_NONE, is the fallback when
     * nothing is selected.
     */
    private static final HriPositionBarcode[] sHriPosition = {
            HriPositionBarcode.HRI_BARCODE_NONE,
            HriPositionBarcode.HRI_BARCODE_TOP_FONT_A,
            HriPositionBarcode.HRI_BARCODE_BOTTOM_FONT_A,
            HriPositionBarcode.HRI_BARCODE_FONT_A,
            HriPositionBarcode.HRI_BARCODE_TOP_FONT_B,
            HriPositionBarcode.HRI_BARCODE_BOTTOM_FONT_B,
            HriPositionBarcode.HRI_BARCODE_FONT_B
    };

    /**
     * mType, mModuleWidth and mHriPosition stay null until the matching spinner reports a
     * selection.
     */
    private TypeBarcode mType;
    private EditText mEditTextData;
    /**
     * mData and mModuleHeight are filled only by the print handler, just before doRequest is
     * called.
     */
    private String mData;
    private ModuleWidthBarcode mModuleWidth;
    private EditText mEditTextModuleHeight;
    private int mModuleHeight;
    private HriPositionBarcode mHriPosition;
    /**
     * Starts at 1:2 and is recomputed from the radio buttons on each Print press.
     */
    private NwRatioBarcode mNwRatio = NwRatioBarcode.NWRATIO_BARCODE_1TO2;

    /**
     * Keeps the connection details in the fragment arguments under MainActivity.CONN_INFO, so they
     * can be recovered when the system recreates the fragment.
     */
    public static BarcodeDialogFragment newInstance(ConnectionInformation connectionInformation) {
        final BarcodeDialogFragment result = new BarcodeDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(
                MainActivity.CONN_INFO,
                connectionInformation);
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registers this fragment as the RequestSender and sets the inflated layout, both before
        // super.onCreateDialog is called.
        mRequestSender = this;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        setLayout(layoutInflater.inflate(R.layout.barcode_dialog, null));
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Binds each spinner to its string-array resource and listener, and wires the Print and Close
     * buttons. The EditText references are kept so that the print handler can read them later.
     */
    protected void setupWidgets() {
        Spinner barcodeTypeSp = (Spinner) mLayout.findViewById(R.id.sp_barcode_type);
        ArrayAdapter<CharSequence> barcodeTypeAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.barcode_type, android.R.layout.simple_spinner_item);
        barcodeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        barcodeTypeSp.setAdapter(barcodeTypeAdapter);
        barcodeTypeSp.setOnItemSelectedListener(mBarcodeTypeListener);

        mEditTextData = (EditText) mLayout.findViewById(R.id.et_barcode_data);

        Spinner moduleWidthSp = (Spinner) mLayout.findViewById(R.id.sp_barcode_module_width);
        ArrayAdapter<CharSequence> moduleWidthAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.module_width, android.R.layout.simple_spinner_item);
        moduleWidthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moduleWidthSp.setAdapter(moduleWidthAdapter);
        moduleWidthSp.setOnItemSelectedListener(mModuleWidthListener);

        mEditTextModuleHeight = (EditText) mLayout.findViewById(R.id.et_barcode_module_height);

        Spinner hriSettingSp = (Spinner) mLayout.findViewById(R.id.sp_barcode_hri_setting);
        ArrayAdapter<CharSequence> hriSettingAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.hri_setting, android.R.layout.simple_spinner_item);
        hriSettingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hriSettingSp.setAdapter(hriSettingAdapter);
        hriSettingSp.setOnItemSelectedListener(mHriSettingListener);

        Button btn = (Button)mLayout.findViewById(R.id.btn_barcode_print);
        btn.setOnClickListener(mPrintListener);

        btn = (Button) mLayout.findViewById(R.id.btn_barcode_close);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close only dismisses the dialog. Nothing is stored or printed.
                dismiss();
            }
        });
    }

    /**
     * Alignment is set before printBarcode so that centered mode is in effect for this barcode. A
     * PrinterException from either call propagates out, and the success string is not returned.
     */
    public String onRequestSend() throws PrinterException {
        mPrinterManager.setStandardModeAlignment(Alignment.ALIGN_CENTER);
        mPrinterManager.printBarcode(mType, mData, mModuleWidth, mModuleHeight,
                mHriPosition, mNwRatio);
        return getString(R.string.print_ok_msg);
    }

    private AdapterView.OnItemSelectedListener mBarcodeTypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            // Selecting a type also overwrites the data field with a sample value for that type,
            // which discards anything the user typed.
            mType = sType[position];
            replaceData(mType);
        }

        public void onNothingSelected(AdapterView<?> spinner) {
            // Falls back to the first type and leaves the data text unchanged.
            mType = sType[0];
        }

        // GS1 omnidirectional and GS1 truncated share the same sample, and the default branch
        // reuses the UPC-A sample.
        private void replaceData(TypeBarcode type) {
            switch (type) {
            case TYPE_BARCODE_UPC_A:
                mEditTextData.setText("012345678905");
                break;
            case TYPE_BARCODE_UPC_E:
                mEditTextData.setText("01200000123");
                break;
            case TYPE_BARCODE_JAN13:
                mEditTextData.setText("012345678912");
                break;
            case TYPE_BARCODE_JAN8:
                mEditTextData.setText("0123456");
                break;
            case TYPE_BARCODE_CODE39:
                mEditTextData.setText("A");
                break;
            case TYPE_BARCODE_ITF:
                mEditTextData.setText("01");
                break;
            case TYPE_BARCODE_CODABAR:
                mEditTextData.setText("B+C");
                break;
            case TYPE_BARCODE_CODE128:
                mEditTextData.setText("{A0123456789");
                break;
            case TYPE_BARCODE_CODE93:
                mEditTextData.setText("0123456789");
                break;
            case TYPE_BARCODE_JAN13_ADDON2:
                mEditTextData.setText("49012345678940");
                break;
            case TYPE_BARCODE_JAN13_ADDON5:
                mEditTextData.setText("49012345678940123");
                break;
            case TYPE_BARCODE_GS1_OMNI_DIRECTIONAL:
            case TYPE_BARCODE_GS1_TRUNCATED:
                mEditTextData.setText("4901234567894");
                break;
            case TYPE_BARCODE_GS1_LIMITED:
                mEditTextData.setText("0123456789012");
                break;
            case TYPE_BARCODE_GS1_EXPANDED:
                mEditTextData.setText("490{123456789");
                break;
            default:
                mEditTextData.setText("012345678905");
                break;
            }
        }
    };

    private AdapterView.OnItemSelectedListener mModuleWidthListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            mModuleWidth = sModuleWidth[position];
        }

        public void onNothingSelected(AdapterView<?> spinner) {
            mModuleWidth = sModuleWidth[0];
        }
    };

    private AdapterView.OnItemSelectedListener mHriSettingListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            mHriPosition = sHriPosition[position];
        }

        public void onNothingSelected(AdapterView<?> spinner) {
            mHriPosition = sHriPosition[0];
        }
    };

    private View.OnClickListener mPrintListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The three values are read in order. If parseInt fails on the height, mData has
            // already been updated, but mModuleHeight keeps its old value and doRequest is
            // skipped. For example, an empty height field makes parseInt("") throw, and the popup
            // shows NumberFormatException with its message.
            try {
                mData = getData();
                mModuleHeight = getModuleHeight();
                mNwRatio = getNwRatio();
                doRequest(false);
            } catch (NumberFormatException e) {
                popDialog(e.getClass().getSimpleName(), e.getMessage());
            }
        }
    };

    private String getData() {
        return mEditTextData.getText().toString();
    }

    /**
     * Accepts any int, including zero or a negative number. Text such as "12a", or a number beyond
     * int range, throws NumberFormatException.
     */
    private int getModuleHeight() throws NumberFormatException {
        return Integer.parseInt(mEditTextModuleHeight.getText().toString());
    }

    private NwRatioBarcode getNwRatio() {
        RadioButton rb = (RadioButton) mLayout.findViewById(R.id.rb_barcode_nw_ratio_1_2);
        boolean is1to2 = rb.isChecked();
        rb = (RadioButton) mLayout.findViewById(R.id.rb_barcode_nw_ratio_1_25);
        boolean is1to25 = rb.isChecked();
        rb = (RadioButton) mLayout.findViewById(R.id.rb_barcode_nw_ratio_1_3);
        boolean is1to3 = rb.isChecked();

        // The buttons are tested in the order 1:2, 1:2.5, 1:3, so the first checked one wins. With
        // only 1:3 checked, the first two tests fail and NWRATIO_BARCODE_1TO3 is returned. If none
        // is checked, the result falls back to 1:2.
        return (is1to2) ? NwRatioBarcode.NWRATIO_BARCODE_1TO2 : (is1to25) ?
                NwRatioBarcode.NWRATIO_BARCODE_1TO2_5 : (is1to3) ?
                        NwRatioBarcode.NWRATIO_BARCODE_1TO3 : NwRatioBarcode.NWRATIO_BARCODE_1TO2;
    }
}
