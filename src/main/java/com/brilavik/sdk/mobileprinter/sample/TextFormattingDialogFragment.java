/*
 * Prints user-entered text with character formatting chosen in the dialog, using the printer
 * manager inherited from CommandDialogFragment. The spinner listeners write scale and rotation
 * into fields as soon as the user picks them. Text, font, underline, bold and reverse are read
 * from the widgets only when Print is clicked. That click calls doRequest(false), and this
 * fragment is registered as the RequestSender, whose onRequestSend sends alignment, formatting,
 * text and a line feed in that order.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brilavik.sdk.mobileprinter.Alignment;
import com.brilavik.sdk.mobileprinter.Bold;
import com.brilavik.sdk.mobileprinter.CharacterScale;
import com.brilavik.sdk.mobileprinter.CharacterType;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.Reverse;
import com.brilavik.sdk.mobileprinter.Rotate;
import com.brilavik.sdk.mobileprinter.Underline;

public class TextFormattingDialogFragment extends CommandDialogFragment implements
		CommandDialogFragment.RequestSender {
	private String mText;
	private CharacterType mCharacterType = CharacterType.CHAR_TYPE_FONT_A;
	/**
	 * Has no initializer, so it stays null until the scale spinner listener first runs; mRotate
	 * works the same way.
	 */
	private CharacterScale mCharacterScale;
	private Underline mUnderline = Underline.CHAR_UNDERLINE_NONE;
	private Bold mBold;
	private Reverse mReverse;
	private Rotate mRotate;

	/**
	 * Indexed by spinner position, so R.array.scale_setting must list its entries in this same
	 * order and have no more than eight of them. For example, position 2 selects CHAR_SCALE_X3.
	 */
	private static final CharacterScale[] sCharacterScale = {
		CharacterScale.CHAR_SCALE_X1,
		CharacterScale.CHAR_SCALE_X2,
		CharacterScale.CHAR_SCALE_X3,
		CharacterScale.CHAR_SCALE_X4,
		CharacterScale.CHAR_SCALE_X5,
		CharacterScale.CHAR_SCALE_X6,
		CharacterScale.CHAR_SCALE_X7,
		CharacterScale.CHAR_SCALE_X8
	};

	/**
	 * Indexed by spinner position in R.array.rotate_setting, so the entries must be in this order
	 * and number no more than four. For example, position 3 selects ROTATE_180.
	 */
	private static final Rotate[] sRotate = {
		Rotate.ROTATE_NONE,
		Rotate.ROTATE_90_TO_RIGHT,
		Rotate.ROTATE_90_TO_LEFT,
		Rotate.ROTATE_180
	};

	/**
	 * The connection info is stored in the fragment's arguments bundle under
	 * MainActivity.CONN_INFO, so it must be Serializable.
	 */
	public static TextFormattingDialogFragment newInstance(ConnectionInformation info) {
		TextFormattingDialogFragment dialog = new TextFormattingDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(MainActivity.CONN_INFO, info);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Set CommandDialogFragment.RequestSender
		mRequestSender = this;

		// Set up Dialog Layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Both the request sender and the layout are assigned before super.onCreateDialog is
		// called.
		setLayout(inflater.inflate(R.layout.text_formatting_dialog, null));

		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Each spinner gets its own string-array adapter and its own listener. The adapter variable is
	 * reused for the second spinner.
	 */
	@Override
	protected void setupWidgets() {
		Spinner spinner = (Spinner) mLayout.findViewById(R.id.sp_text_formatting_scale);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.scale_setting, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(mCharacterScaleListener);

		spinner = (Spinner) mLayout.findViewById(R.id.sp_text_formatting_rotate);
		adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.rotate_setting, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(mRotateListener);

		Button btnPrint = (Button) mLayout.findViewById(R.id.btn_text_formatting_print);
		btnPrint.setOnClickListener(mPrintListener);

		Button btnClose = (Button) mLayout.findViewById(R.id.btn_text_formatting_close);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
	}

	/**
	 * The alignment is reset to left on every request. Any PrinterException from these calls
	 * passes out to the caller, and the success message is returned only if every call completes.
	 */
	@Override
	public String onRequestSend() throws PrinterException {

		mPrinterManager.setStandardModeAlignment(Alignment.ALIGN_LEFT);
		// The same scale value fills both scale parameters. For example, scale position 1 and
		// rotate position 3 send CHAR_SCALE_X2 twice together with ROTATE_180.
		mPrinterManager.setCharacterFormatting(mCharacterType, mCharacterScale, mCharacterScale,
				mUnderline, mBold, mReverse, mRotate);
		mPrinterManager.printText(mText);
		mPrinterManager.feedLine(1);

		return getString(R.string.print_ok_msg);
	}

	private AdapterView.OnItemSelectedListener mCharacterScaleListener =
			new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mCharacterScale = sCharacterScale[pos];
		}

		// Falls back to single scale so that no stale value is kept.
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mCharacterScale = CharacterScale.CHAR_SCALE_X1;
		}
	};

	private AdapterView.OnItemSelectedListener mRotateListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			mRotate = sRotate[pos];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mRotate = Rotate.ROTATE_NONE;
		}
	};

	/**
	 * Reads the current widget state into the fields just before the request, so onRequestSend
	 * sees the values from this click.
	 */
	private OnClickListener mPrintListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// get setting
			mText = getText();
			mCharacterType = getCharacterType();
			mUnderline = getUnderline();
			mBold = getBold();
			mReverse = getReverse();

			// execute print
			doRequest(false);
		}
	};

	/**
	 * An empty field gives an empty string, which is passed to printText unchanged.
	 */
	private String getText() {
		EditText editText = (EditText) mLayout.findViewById(R.id.et_text_formatting_text);
		return editText.getText().toString();
	}

	/**
	 * Font A is checked first, then font B. If neither radio button is checked,
	 * CHAR_TYPE_FONT_CURRENT is used.
	 */
	private CharacterType getCharacterType() {
		CharacterType characterType;
		RadioButton radioButton;

		radioButton = (RadioButton) mLayout.findViewById(R.id.rb_text_formatting_fonta);
		if (radioButton.isChecked()) {
			characterType = CharacterType.CHAR_TYPE_FONT_A;
		} else {
			radioButton = (RadioButton) mLayout.findViewById(R.id.rb_text_formatting_fontb);
			if (radioButton.isChecked()) {
				characterType = CharacterType.CHAR_TYPE_FONT_B;
			} else {
				characterType = CharacterType.CHAR_TYPE_FONT_CURRENT;
			}
		}

		return characterType;
	}

	/**
	 * Checks none, then 1 dot, then 2 dot, and takes the first checked button. If no button is
	 * checked, the result is CHAR_UNDERLINE_CURRENT.
	 */
	private Underline getUnderline() {
		Underline underline;
		RadioButton radioButton;

		radioButton = (RadioButton) mLayout.findViewById(R.id.rb_text_formatting_underline_none);
		if (radioButton.isChecked()) {
			underline = Underline.CHAR_UNDERLINE_NONE;
		} else {
			radioButton = (RadioButton) mLayout.findViewById(R.id.rb_text_formatting_underline_1_dot);
			if (radioButton.isChecked()) {
				underline = Underline.CHAR_UNDERLINE_1DOT;
			} else {
				radioButton = (RadioButton) mLayout.findViewById(R.id.rb_text_formatting_underline_2_dot);
				if (radioButton.isChecked()) {
					underline = Underline.CHAR_UNDERLINE_2DOT;
				} else {
					underline = Underline.CHAR_UNDERLINE_CURRENT;
				}
			}
		}

		return underline;
	}

	/**
	 * Unlike font and underline, there is no "current" fallback: an unchecked box gives
	 * CHAR_BOLD_OFF.
	 */
	private Bold getBold() {
		Bold bold;
		CheckBox checkBox = (CheckBox) mLayout.findViewById(R.id.cb_text_formatting_bold);

		if (checkBox.isChecked()) {
			bold = Bold.CHAR_BOLD_ON;
		} else {
			bold = Bold.CHAR_BOLD_OFF;
		}

		return bold;
	}

	/**
	 * An unchecked box gives CHAR_REVERSE_OFF rather than keeping the printer's current setting.
	 */
	private Reverse getReverse() {
		Reverse reverse;
		CheckBox checkBox = (CheckBox) mLayout.findViewById(R.id.cb_text_formatting_reverse);

		if (checkBox.isChecked()) {
			reverse = Reverse.CHAR_REVERSE_ON;
		} else {
			reverse = Reverse.CHAR_REVERSE_OFF;
		}

		return reverse;
	}
}
