/*
 * A dialog that collects settings for one two-dimensional barcode and prints it. Picking a
 * symbology in the type spinner rebuilds the mode, module-size and error-correction spinners from
 * parallel constant arrays. It also fills the text fields with sample values. Each spinner
 * listener writes the chosen enum into a shared field. The print button parses the numeric fields
 * into more fields and calls doRequest. The fragment registers itself as the request sender, and
 * its onRequestSend reads all of those fields to issue the print call.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brilavik.sdk.mobileprinter.Alignment;
import com.brilavik.sdk.mobileprinter.ErrorCorrect2Dcode;
import com.brilavik.sdk.mobileprinter.Mode2Dcode;
import com.brilavik.sdk.mobileprinter.ModuleSize2Dcode;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.Type2DCode;

public class TwoDimensionalBarcodeDialogFragment extends
		CommandDialogFragment implements CommandDialogFragment.RequestSender {

	/**
	 * The connection information travels in the argument bundle under MainActivity.CONN_INFO
	 * rather than through a constructor, so the fragment gets the same arguments back when Android
	 * recreates it.
	 */
	public static TwoDimensionalBarcodeDialogFragment newInstance(
			ConnectionInformation connectionInformation) {
		TwoDimensionalBarcodeDialogFragment instance = new TwoDimensionalBarcodeDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable(
				MainActivity.CONN_INFO,
				connectionInformation);
		instance.setArguments(bundle);

		return instance;
	}

	/**
	 * Indexed directly by the type spinner's position, so its order must match the entries of
	 * R.array.two_dimensional_barcode_type; for example, position 1 yields PDF417.
	 */
	private static final Type2DCode[] sType = {
			Type2DCode.TYPE_2DCODE_QR_CODE,
			Type2DCode.TYPE_2DCODE_PDF417,
			Type2DCode.TYPE_2DCODE_DATA_MATRIX,
			Type2DCode.TYPE_2DCODE_MAXI_CODE,
			Type2DCode.TYPE_2DCODE_GS1_STACKED,
			Type2DCode.TYPE_2DCODE_GS1_OMNI_DIRECTIONAL,
			Type2DCode.TYPE_2DCODE_GS1_EXPANDED_STACKED
	};
	/**
	 * Each mode array pairs with one string-array resource in setupOptions, and position i of that
	 * resource selects element i here, so lengths and order must stay in step.
	 */
	private static final Mode2Dcode[] sQrCodeMode = {
			Mode2Dcode.MODE_2DCODE_QR_CODE_MODEL1,
			Mode2Dcode.MODE_2DCODE_QR_CODE_MODEL2
	};
	/**
	 * Lists 24 square sizes, then 6 rectangular ones, then AUTO at index 30. replaceData selects
	 * that index by number, so inserting or removing an entry changes which mode it picks.
	 */
	private static final Mode2Dcode[] sDataMatrixMode = {
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_10_10,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_12_12,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_14_14,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_16_16,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_18_18,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_20_20,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_22_22,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_24_24,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_26_26,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_32_32,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_36_36,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_40_40,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_44_44,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_48_48,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_52_52,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_64_64,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_72_72,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_80_80,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_88_88,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_96_96,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_104_104,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_120_120,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_132_132,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_144_144,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_8_18,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_8_32,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_12_26,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_12_36,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_16_36,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_16_48,
			Mode2Dcode.MODE_2DCODE_DATA_MATRIX_AUTO
	};
	private static final Mode2Dcode[] sMaxiCodeMode = {
			Mode2Dcode.MODE_2DCODE_MAXI_CODE_2,
			Mode2Dcode.MODE_2DCODE_MAXI_CODE_3,
			Mode2Dcode.MODE_2DCODE_MAXI_CODE_4,
			Mode2Dcode.MODE_2DCODE_MAXI_CODE_5
	};
	private static final Mode2Dcode[] sPdf417Mode = {
			Mode2Dcode.MODE_2DCODE_PDF417_STANDARD,
			Mode2Dcode.MODE_2DCODE_PDF417_COMPACT
	};
	/**
	 * The same single-entry list serves all three GS1 types.
	 */
	private static final Mode2Dcode[] sGs1Mode = {
			Mode2Dcode.MODE_2DCODE_NONE
	};
	/**
	 * Shared by QR Code, Data Matrix and the GS1 types, paired with R.array.module_size.
	 */
	private static final ModuleSize2Dcode[] sModuleSize = {
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_2,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_3,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_4,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_5,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_6,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_7,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_8,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_9,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_10,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_11,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_12,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_13,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_14,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_15,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_16
	};
	/**
	 * PDF417 gets a shorter range, paired with R.array.pdf417_module_size.
	 */
	private static final ModuleSize2Dcode[] sPdf417ModuleSize = {
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_2,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_3,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_4,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_5,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_6,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_7,
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_8
	};
	/**
	 * MaxiCode offers only the default size.
	 */
	private static final ModuleSize2Dcode[] sMaxiCodeModuleSize = {
			ModuleSize2Dcode.MODULE_SIZE_2DCODE_DEFAULT
	};
	private static final ErrorCorrect2Dcode[] sQrCodeErrCorrect = {
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_QR_CODE_L,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_QR_CODE_M,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_QR_CODE_Q,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_QR_CODE_H
	};
	private static final ErrorCorrect2Dcode[] sPdf417ErrCorrect = {
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_0,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_1,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_2,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_3,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_4,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_5,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_6,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_7,
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_PDF417_8
	};
	/**
	 * Used for every type other than QR Code and PDF417, so those types always send
	 * ERR_CORRECTION_2DCODE_NONE.
	 */
	private static final ErrorCorrect2Dcode[] sNoErrCorrect = {
			ErrorCorrect2Dcode.ERR_CORRECTION_2DCODE_NONE
	};

	/**
	 * These print parameters are written by the spinner listeners and the print button, and read
	 * only by onRequestSend. The enum fields stay null until their spinner first reports a
	 * selection.
	 */
	private String mData;
	private Type2DCode mType;
	private Mode2Dcode mMode;
	private ModuleSize2Dcode mModuleSize;
	private int mModuleHeight;
	private int mColumn;
	private int mRow;
	private ErrorCorrect2Dcode mErrorCorrect;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment acts as its own RequestSender, so the print call comes from onRequestSend
		// below.
		mRequestSender = this;
		View layout = getActivity().getLayoutInflater().inflate(
				R.layout.two_dimensional_barcode_dialog, null);
		setLayout(layout);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected void setupWidgets() {
		// 2D Barcode type
		Spinner spinner = (Spinner) mLayout
				.findViewById(R.id.sp_2dbarcode_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.two_dimensional_barcode_type,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Android reports the spinner's initial selection through this listener after layout. That
		// first callback builds the dependent spinners and fills the sample data. It runs after
		// setupWidgets has finished looking up the widgets it uses.
		spinner.setOnItemSelectedListener(m2DcodeTypeListener);

		// data
		mEditTextData = (EditText) mLayout
				.findViewById(R.id.et_2dbarcode_data);

		// mode
		mSpinnerMode = (Spinner) mLayout
				.findViewById(R.id.sp_2dbarcode_mode);
		// module size
		mSpinnerModuleSize = (Spinner) mLayout
				.findViewById(R.id.sp_2dbarcode_module_size);

		// module height
		mEditTextModuleHeight = (EditText) mLayout
				.findViewById(R.id.et_2dbarcode_module_height);
		// column
		mEditTextColumn = (EditText) mLayout
				.findViewById(R.id.et_2dbarcode_column);
		// row
		mEditTextRow = (EditText) mLayout
				.findViewById(R.id.et_2dbarcode_row);

		// error correct
		mSpinnerErrorCorrect = (Spinner) mLayout
				.findViewById(R.id.sp_2dbarcode_error_correct);

		// print
		Button button = (Button) mLayout
				.findViewById(R.id.btn_2dbarcode_print);
		// Printing goes through mPrintListener, which validates the numeric fields first.
		button.setOnClickListener(mPrintListener);

		// close
		button = (Button) mLayout.findViewById(R.id.btn_2dbarcode_close);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog without printing.
				dismiss();
			}
		});
	}

	/**
	 * Assigned in setupWidgets and null before it runs.
	 */
	private EditText mEditTextData;
	private Spinner mSpinnerMode;
	private Spinner mSpinnerModuleSize;
	private EditText mEditTextModuleHeight;
	private EditText mEditTextColumn;
	private EditText mEditTextRow;
	private Spinner mSpinnerErrorCorrect;

	private OnItemSelectedListener m2DcodeTypeListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
			// The spinner position maps straight into sType.
			mType = sType[i];
			setupOptions(mType);
			replaceData(mType);
		}

		@Override
		public void onNothingSelected(AdapterView<?> p) {
			// Falls back to the first type but does not call replaceData, so the text fields keep
			// their current contents.
			mType = sType[0];
			setupOptions(mType);
		}

		// Each dependent spinner gets a fresh adapter plus a fresh listener holding the matching
		// enum array. This keeps the spinner position and the array index aligned for the chosen
		// type.
		private void setupOptions(Type2DCode type) {
			// mode
			switch (type) {
			case TYPE_2DCODE_QR_CODE:
				setAdapter(R.array.qrcode_mode, mSpinnerMode,
						new ModeSelectedListener(sQrCodeMode));
				break;
			case TYPE_2DCODE_DATA_MATRIX:
				setAdapter(R.array.data_matrix_mode, mSpinnerMode,
						new ModeSelectedListener(sDataMatrixMode));
				break;
			case TYPE_2DCODE_MAXI_CODE:
				setAdapter(R.array.maxi_code_mode, mSpinnerMode,
						new ModeSelectedListener(sMaxiCodeMode));
				break;
			case TYPE_2DCODE_PDF417:
				setAdapter(R.array.pdf_417_mode, mSpinnerMode,
						new ModeSelectedListener(sPdf417Mode));
				break;
			case TYPE_2DCODE_GS1_STACKED:
			case TYPE_2DCODE_GS1_OMNI_DIRECTIONAL:
			case TYPE_2DCODE_GS1_EXPANDED_STACKED:
				setAdapter(R.array.gs1_mode, mSpinnerMode,
						new ModeSelectedListener(sGs1Mode));
				break;
			// Any other type leaves the mode spinner, its listener and mMode as they were.
			default:
				break;
			}

			// module size
			switch (type) {
			case TYPE_2DCODE_QR_CODE:
			case TYPE_2DCODE_DATA_MATRIX:
			case TYPE_2DCODE_GS1_STACKED:
			case TYPE_2DCODE_GS1_OMNI_DIRECTIONAL:
			case TYPE_2DCODE_GS1_EXPANDED_STACKED:
				setAdapter(R.array.module_size, mSpinnerModuleSize,
						new ModuleSizeSelectedListener(sModuleSize));
				break;
			case TYPE_2DCODE_MAXI_CODE:
				setAdapter(R.array.default_module_size, mSpinnerModuleSize,
						new ModuleSizeSelectedListener(sMaxiCodeModuleSize));
				break;
			case TYPE_2DCODE_PDF417:
				setAdapter(R.array.pdf417_module_size, mSpinnerModuleSize,
						new ModuleSizeSelectedListener(sPdf417ModuleSize));
				break;
			default:
				break;
			}

			// error correct
			switch (type) {
			case TYPE_2DCODE_QR_CODE:
				setAdapter(R.array.qrcode_err_correct, mSpinnerErrorCorrect,
						new ErrorCorrectSelectedListener(sQrCodeErrCorrect));
				break;
			case TYPE_2DCODE_PDF417:
				setAdapter(R.array.pdf417_err_correct, mSpinnerErrorCorrect,
						new ErrorCorrectSelectedListener(sPdf417ErrCorrect));
				break;
			// Every type other than QR Code and PDF417 gets the single NONE entry.
			default:
				setAdapter(R.array.no_err_correct, mSpinnerErrorCorrect,
						new ErrorCorrectSelectedListener(sNoErrCorrect));
				break;
			}
		}

		// Height, row and column are reset to "0" first so values from the previous type never
		// carry over. The switch then overrides only what a type needs; for example, GS1
		// omni-directional ends with height 33, row 0 and column 0.
		private void replaceData(Type2DCode type) {
			// init
			mEditTextModuleHeight.setText("0");
			mEditTextRow.setText("0");
			mEditTextColumn.setText("0");

			// data
			switch (type) {
			case TYPE_2DCODE_QR_CODE:
				mEditTextData.setText("ABC0123456789");
				break;
			case TYPE_2DCODE_DATA_MATRIX:
				mEditTextData.setText("ABC0123456789");
				// Index 30 is MODE_2DCODE_DATA_MATRIX_AUTO, the last of the 31 entries in
				// sDataMatrixMode. The adapter was just replaced by setupOptions, and the mode
				// listener sets mMode once the spinner reports this selection.
				mSpinnerMode.setSelection(30); // Auto Size
				break;
			case TYPE_2DCODE_MAXI_CODE:
				mEditTextData.setText("111222333333333ABC0123456789DEF");
				break;
			case TYPE_2DCODE_PDF417:
				mEditTextData.setText("ABC0123456789");
				// PDF417 gets a module height of 10, while column and row are set to 0 again,
				// matching the reset above.
				mEditTextModuleHeight.setText(String
						.valueOf(10));
                mEditTextColumn.setText(String
                        .valueOf(0));
                mEditTextRow.setText(String
                        .valueOf(0));
				break;
			case TYPE_2DCODE_GS1_STACKED:
				mEditTextData.setText("1230123456789");
				break;
			case TYPE_2DCODE_GS1_OMNI_DIRECTIONAL:
				mEditTextData.setText("1230123456789");
				mEditTextModuleHeight.setText("33");
				break;
			case TYPE_2DCODE_GS1_EXPANDED_STACKED:
				// Expanded stacked gets a one-character sample and a column count of 2.
				mEditTextData.setText("1");
				mEditTextColumn.setText("2");
				break;
			default:
				mEditTextData.setText("ABC0123456789");
				break;
			}
		}

		// Builds the adapter from a string-array resource and replaces the spinner's listener. The
		// new listener then records its entry when the spinner reports a selection, so the
		// matching field follows the new list.
		private void setAdapter(int resourceId, Spinner spinner,
				OnItemSelectedListener listener) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(getActivity(), resourceId,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(listener);
		}
	};

	/**
	 * Translates a mode spinner position into a Mode2Dcode. If the resource array has more entries
	 * than mModeList, selecting an extra one throws ArrayIndexOutOfBoundsException.
	 */
	private class ModeSelectedListener implements OnItemSelectedListener {

		private Mode2Dcode[] mModeList;

		public ModeSelectedListener(Mode2Dcode[] modeList) {
			mModeList = modeList;
		}

		@Override
		public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
			mMode = mModeList[i];
		}

		@Override
		public void onNothingSelected(AdapterView<?> p) {
			// With nothing selected, mMode falls back to the first entry of the current list.
			mMode = mModeList[0];
		}
	}

	/**
	 * Translates a module-size spinner position into mModuleSize, using the same index rule as
	 * ModeSelectedListener.
	 */
	private class ModuleSizeSelectedListener implements
			OnItemSelectedListener {

		private ModuleSize2Dcode[] mModuleList;

		public ModuleSizeSelectedListener(ModuleSize2Dcode[] moduleList) {
			mModuleList = moduleList;
		}

		@Override
		public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
			mModuleSize = mModuleList[i];
		}

		@Override
		public void onNothingSelected(AdapterView<?> p) {
			mModuleSize = mModuleList[0];
		}
	}

	/**
	 * Translates an error-correction spinner position into mErrorCorrect. The single-entry list
	 * gives NONE for types without a choice.
	 */
	private class ErrorCorrectSelectedListener implements
			OnItemSelectedListener {

		private ErrorCorrect2Dcode[] mErrorCorrectList;

		public ErrorCorrectSelectedListener(
				ErrorCorrect2Dcode[] errorCorrectList) {
			mErrorCorrectList = errorCorrectList;
		}

		@Override
		public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
			mErrorCorrect = mErrorCorrectList[i];
		}

		@Override
		public void onNothingSelected(AdapterView<?> p) {
			mErrorCorrect = mErrorCorrectList[0];
		}
	}

	/**
	 * Reads the data, then parses module height, column and row. An empty or non-numeric field
	 * throws NumberFormatException at Integer.parseInt, which is shown in a popup, and no request
	 * is made. For example, a row of "abc" shows the popup, but mData and any fields parsed before
	 * the failure keep their new values.
	 */
	private OnClickListener mPrintListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				mData = mEditTextData.getText().toString();
				String moduleHeight = mEditTextModuleHeight.getText()
						.toString();
				String column = mEditTextColumn.getText()
						.toString();
				String row = mEditTextRow.getText()
						.toString();
				mModuleHeight = Integer.parseInt(moduleHeight);
				mColumn = Integer.parseInt(column);
				mRow = Integer.parseInt(row);
				// Runs only after all three numbers parsed, so the fields read by onRequestSend
				// are up to date.
				doRequest(false);
			} catch (NumberFormatException e) {
				popDialog(e.getClass().getSimpleName(), e.getMessage());
			}
		}
	};

	/**
	 * Centers the standard-mode alignment before printing, so the code is placed in the middle. It
	 * then prints with the fields gathered above and returns the success message. Any
	 * PrinterException from either call goes to the caller.
	 */
	@Override
	public String onRequestSend() throws PrinterException {
		mPrinterManager.setStandardModeAlignment(Alignment.ALIGN_CENTER);
		mPrinterManager.print2DCode(mType, mData, mMode, mModuleSize,
				mModuleHeight, mColumn, mRow, mErrorCorrect);
		return getString(R.string.print_ok_msg);
	}
}
