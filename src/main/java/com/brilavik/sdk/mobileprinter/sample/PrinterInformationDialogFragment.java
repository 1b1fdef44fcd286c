/*
 * Dialog that asks the printer for one information item at a time and returns its reply as text.
 * setupWidgets binds each button to a listener that carries one PrinterInformation item, and the
 * listener's class decides whether the reply is read as bytes, a string or a number. A click
 * stores that item and type through setInfo, then calls the inherited doRequest. onRequestSend
 * later reads the same pair and calls the matching mPrinterManager getter. The pair is shared
 * state for the whole fragment, so whichever button was clicked last decides what onRequestSend
 * fetches.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInformation;

public class PrinterInformationDialogFragment extends CommandDialogFragment implements CommandDialogFragment.RequestSender {
    private static final int INFO_BYTES = 1;    // Response is byte array.
    private static final int INFO_STRING = 2;   // Response is String.
    private static final int INFO_NUMBER = 3;   // Response is number.

    private int mType;  // Response type.
    /**
     * Item chosen by the last click; it stays null until a button is pressed, while mType stays 0,
     * a value that matches no case in onRequestSend.
     */
    private PrinterInformation mPrinterInformation;

    /**
     * Create a new instance of PrinterInformationDialogFragment.
     * 
     * @return A new instance of PrinterInformationDialogFragment.
     */
    public static PrinterInformationDialogFragment newInstance(ConnectionInformation info) {
        PrinterInformationDialogFragment pidf = new PrinterInformationDialogFragment();
        
        Bundle args = new Bundle();
        // The connection details go into the arguments Bundle, so ConnectionInformation must be
        // Serializable; MainActivity.CONN_INFO is the same key that ScannerDialogFragment reads
        // its connection from.
        args.putSerializable(MainActivity.CONN_INFO, info);
        pidf.setArguments(args);
        
        return pidf;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registers this fragment as its own RequestSender, so onRequestSend below supplies the
        // reply text; it is set before the inherited dialog setup runs.
        mRequestSender = this;
        
        // The layout is inflated with a null parent because it is placed inside the dialog, and it
        // is set before super.onCreateDialog so it is already in place when the parent builds the
        // dialog.
        setLayout(getActivity().getLayoutInflater().inflate(R.layout.printer_information_dialog, null));
        
        return super.onCreateDialog(savedInstanceState);
    }
    
    @Override
    protected void setupWidgets() {
        // Set click listeners.
        Button pinfo_nv_mem_space = (Button) mLayout.findViewById(R.id.pinfo_nv_mem_space);
        // The listener class chosen for each button, not the PrinterInformation item, fixes which
        // getter onRequestSend calls. NumCommandListener reads a number, StringCommandListener
        // reads text and CommandListener reads raw bytes.
        pinfo_nv_mem_space.setOnClickListener(new NumCommandListener(PrinterInformation.GET_NV_MEM_CAP));
        
        Button pinfo_nv_mem_remain_space = (Button) mLayout.findViewById(R.id.pinfo_nv_mem_remain_space);
        pinfo_nv_mem_remain_space.setOnClickListener(new NumCommandListener(PrinterInformation.GET_NV_MEM_REM_CAP));
        
        Button pinfo_nv_mem_keycode_list = (Button) mLayout.findViewById(R.id.pinfo_nv_mem_keycode_list);
        pinfo_nv_mem_keycode_list.setOnClickListener(new StringCommandListener(PrinterInformation.GET_NV_MEM_KEYCODE_LIST));
        
        Button pinfo_rem_user_mem_cap = (Button) mLayout.findViewById(R.id.pinfo_rem_user_mem_cap);
        pinfo_rem_user_mem_cap.setOnClickListener(new NumCommandListener(PrinterInformation.GET_REM_USER_MEM_CAP));
        
        Button pinfo_rem_user_mem_cap_defrag = (Button) mLayout.findViewById(R.id.pinfo_rem_user_mem_cap_defrag);
        pinfo_rem_user_mem_cap_defrag.setOnClickListener(new NumCommandListener(PrinterInformation.GET_REM_USER_MEM_CAP_DEFRAG));
        
        Button pinfo_func_set_resp = (Button) mLayout.findViewById(R.id.pinfo_func_set_resp);
        // This is the only button bound to CommandListener, so it is the only reply shown as a hex
        // byte string.
        pinfo_func_set_resp.setOnClickListener(new CommandListener(PrinterInformation.GET_FUNC_SET_RESP));
        
        Button pinfo_prn_id_model = (Button) mLayout.findViewById(R.id.pinfo_prn_id_model);
        pinfo_prn_id_model.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_MODEL));
        
        Button pinfo_prn_id_type = (Button) mLayout.findViewById(R.id.pinfo_prn_id_type);
        pinfo_prn_id_type.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_TYPE));
        
        Button pinfo_prn_id_rom_ver = (Button) mLayout.findViewById(R.id.pinfo_prn_id_rom_ver);
        pinfo_prn_id_rom_ver.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_ROM_VER));
        
        Button pinfo_prn_id_firm_ver_main = (Button) mLayout.findViewById(R.id.pinfo_prn_id_firm_ver_main);
        pinfo_prn_id_firm_ver_main.setOnClickListener(new StringCommandListener(PrinterInformation.GET_PRN_ID_FIRM_VER_MAIN));
        
        Button pinfo_prn_id_manufacturer = (Button) mLayout.findViewById(R.id.pinfo_prn_id_manufacturer);
        pinfo_prn_id_manufacturer.setOnClickListener(new StringCommandListener(PrinterInformation.GET_PRN_ID_MFR));
        
        Button pinfo_prn_id_model_name = (Button) mLayout.findViewById(R.id.pinfo_prn_id_model_name);
        pinfo_prn_id_model_name.setOnClickListener(new StringCommandListener(PrinterInformation.GET_PRN_ID_MODEL_NAME));
        
        Button pinfo_prn_id_firm_ver_boot = (Button) mLayout.findViewById(R.id.pinfo_prn_id_firm_ver_boot);
        pinfo_prn_id_firm_ver_boot.setOnClickListener(new StringCommandListener(PrinterInformation.GET_PRN_ID_FIRM_VER_BOOT));
        
        Button pinfo_prn_id_firm_checksum_boot = (Button) mLayout.findViewById(R.id.pinfo_prn_id_firm_checksum_boot);
        pinfo_prn_id_firm_checksum_boot.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_FIRM_CHECKSUM_BOOT));
        
        Button pinfo_prn_id_firm_checksum_main = (Button) mLayout.findViewById(R.id.pinfo_prn_id_firm_checksum_main);
        pinfo_prn_id_firm_checksum_main.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_FIRM_CHECKSUM_MAIN));

        Button pinfo_prn_id_firm_checksum = (Button) mLayout.findViewById(R.id.pinfo_prn_id_firm_checksum);
        pinfo_prn_id_firm_checksum.setOnClickListener(new NumCommandListener(PrinterInformation.GET_PRN_ID_FIRM_CHECKSUM));

        Button pinfo_maint_num_feed_line = (Button) mLayout.findViewById(R.id.pinfo_maint_num_feed_line);
        pinfo_maint_num_feed_line.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_NUM_FEED_LINE));

        Button pinfo_maint_num_head_active = (Button) mLayout.findViewById(R.id.pinfo_maint_num_head_active);
        pinfo_maint_num_head_active.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_NUM_HEAD_ACTIVE));

        Button pinfo_maint_drive_time = (Button) mLayout.findViewById(R.id.pinfo_maint_drive_time);
        pinfo_maint_drive_time.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_DRIVE_TIME));

        Button pinfo_maint_num_feed_line_integration = (Button) mLayout.findViewById(R.id.pinfo_maint_num_feed_line_integration);
        pinfo_maint_num_feed_line_integration.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_NUM_FEED_LINE_INTEGRATION));

        Button pinfo_maint_num_head_active_integration = (Button) mLayout.findViewById(R.id.pinfo_maint_num_head_active_integration);
        pinfo_maint_num_head_active_integration.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_NUM_HEAD_ACTIVE_INTEGRATION));

        Button pinfo_maint_drive_time_integration = (Button) mLayout.findViewById(R.id.pinfo_maint_drive_time_integration);
        pinfo_maint_drive_time_integration.setOnClickListener(new NumCommandListener(PrinterInformation.GET_MAINT_DRIVE_TIME_INTEGRATION));

        Button pinfo_hfont_24_checksum = (Button) mLayout.findViewById(R.id.pinfo_hfont_24_checksum);
        pinfo_hfont_24_checksum.setOnClickListener(new NumCommandListener(PrinterInformation.GET_HFONT_24_CHECKSUM));

        Button pinfo_hfont_24_id = (Button) mLayout.findViewById(R.id.pinfo_hfont_24_id);
        pinfo_hfont_24_id.setOnClickListener(new StringCommandListener(PrinterInformation.GET_HFONT_24_ID));

        Button pinfo_hfont_24_int_char = (Button) mLayout.findViewById(R.id.pinfo_hfont_24_int_char);
        pinfo_hfont_24_int_char.setOnClickListener(new StringCommandListener(PrinterInformation.GET_HFONT_24_INT_CHAR));

        Button pinfo_hfont_16_checksum = (Button) mLayout.findViewById(R.id.pinfo_hfont_16_checksum);
        pinfo_hfont_16_checksum.setOnClickListener(new NumCommandListener(PrinterInformation.GET_HFONT_16_CHECKSUM));

        Button pinfo_hfont_16_id = (Button) mLayout.findViewById(R.id.pinfo_hfont_16_id);
        pinfo_hfont_16_id.setOnClickListener(new StringCommandListener(PrinterInformation.GET_HFONT_16_ID));

        Button pinfo_hfont_16_int_char = (Button) mLayout.findViewById(R.id.pinfo_hfont_16_int_char);
        pinfo_hfont_16_int_char.setOnClickListener(new StringCommandListener(PrinterInformation.GET_HFONT_16_INT_CHAR));

        Button pinfo_ffont_lang = (Button) mLayout.findViewById(R.id.pinfo_ffont_lang);
        pinfo_ffont_lang.setOnClickListener(new StringCommandListener(PrinterInformation.GET_FFONT_LANG));

        Button pinfo_ffont_standard = (Button) mLayout.findViewById(R.id.pinfo_ffont_standard);
        pinfo_ffont_standard.setOnClickListener(new StringCommandListener(PrinterInformation.GET_FFONT_STANDARD));

        Button pinfo_ffont_company = (Button) mLayout.findViewById(R.id.pinfo_ffont_company);
        pinfo_ffont_company.setOnClickListener(new StringCommandListener(PrinterInformation.GET_FFONT_COMPANY));

        Button pinfo_ffont_checksum = (Button) mLayout.findViewById(R.id.pinfo_ffont_checksum);
        pinfo_ffont_checksum.setOnClickListener(new NumCommandListener(PrinterInformation.GET_FFONT_CHECKSUM));

        Button pinfo_ffont_data_size = (Button) mLayout.findViewById(R.id.pinfo_ffont_data_size);
        pinfo_ffont_data_size.setOnClickListener(new NumCommandListener(PrinterInformation.GET_FFONT_DATA_SIZE));

        Button pinfo_ffont_rom_id = (Button) mLayout.findViewById(R.id.pinfo_ffont_rom_id);
        pinfo_ffont_rom_id.setOnClickListener(new NumCommandListener(PrinterInformation.GET_FFONT_ROM_ID));
    }
    
    @Override
    public String onRequestSend() throws PrinterException {
        StringBuilder sb = new StringBuilder();
        // Only the three INFO_ values are handled; before any click mType is 0, no case matches
        // and an empty string is returned.
        switch (mType) {
        case INFO_BYTES:
            // A PrinterException from any getter leaves the method here; it is declared, so the
            // caller has to handle it.
            byte[] bytes = mPrinterManager.getPrinterInformation(mPrinterInformation);
            for (byte b : bytes) {
                // Each byte becomes two uppercase hex digits with no separator. For example, bytes
                // {0x0A, -1} give "0AFF", because Formatter prints a negative byte as its unsigned
                // value. An empty array gives "".
                sb.append(String.format("%02X", b));
            }
            break;

        case INFO_STRING:
            sb.append(mPrinterManager.getPrinterInformationString(mPrinterInformation));
            break;
            
        case INFO_NUMBER:
            // The numeric reply is turned into its text form by StringBuilder.append, with no unit
            // or formatting added.
            sb.append(mPrinterManager.getPrinterInformationNumber(mPrinterInformation));
            break;
        }

        return sb.toString();
    }
    
    /**
     * Set request information.
     * Set type and PrinterInformation.
     * @param cmd PrinterInformation.
     * @param type Response type.
     */
    private void setInfo(PrinterInformation cmd, int type) {
        // Both fields are overwritten together on every click, so onRequestSend never pairs one
        // button's item with another button's response type.
        mType = type;
        mPrinterInformation = cmd;
    }
    
    /**
     * A class to send received commands(response is string).
     */
    private class StringCommandListener implements View.OnClickListener {
        /**
         * Fixed when setupWidgets builds the listener; every click on the same button sends this
         * same item again.
         */
        PrinterInformation mPrinterInfo;

        public StringCommandListener(PrinterInformation cmd) {
            mPrinterInfo = cmd;
        }

        @Override
        public void onClick(View v) {
            // setInfo runs before doRequest so that the shared fields already name this item and
            // the string type when the request is sent.
            setInfo(mPrinterInfo, INFO_STRING);
            doRequest(true);
        }
        
    }
    
    /**
     * A class to send received commands(response is byte array).
     */
    private class CommandListener implements View.OnClickListener {
        /**
         * Response type is INFO_BYTES; this class is the only one whose reply goes through the hex
         * formatting loop in onRequestSend.
         */
        PrinterInformation mPrinterInfo;

        public CommandListener(PrinterInformation cmd) {
            mPrinterInfo = cmd;
        }

        @Override
        public void onClick(View v) {
            // Sets the item and the byte-array type before the request, which makes onRequestSend
            // take its hex branch.
            setInfo(mPrinterInfo, INFO_BYTES);
            doRequest(true);
        }
        
    }
    
    /**
     * A class to send received commands(response is number).
     */
    private class NumCommandListener implements View.OnClickListener {
        /**
         * Most buttons use this class, and each of them reads its reply through the numeric
         * getter.
         */
        PrinterInformation mPrinterInfo;

        public NumCommandListener(PrinterInformation cmd) {
            mPrinterInfo = cmd;
        }

        @Override
        public void onClick(View v) {
            // Same order as the other listeners: store the item and INFO_NUMBER first, then start
            // the request that reads them.
            setInfo(mPrinterInfo, INFO_NUMBER);
            doRequest(true);
        }
        
    }
}
