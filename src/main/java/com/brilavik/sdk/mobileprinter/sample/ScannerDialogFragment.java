package com.brilavik.sdk.mobileprinter.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brilavik.sdk.mobileprinter.DiscoveredPrinter;
import com.brilavik.sdk.mobileprinter.PrinterDiscovery;
import com.brilavik.sdk.mobileprinter.PrinterException;
import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.PrinterListener;

import java.util.List;

/**
 * Dialog that discovers printers over the interface chosen in the connection information and lists
 * them. A tapped row's address goes to the host activity, then the dialog closes.
 */
public class ScannerDialogFragment extends DialogFragment {
    private static final String TITLE = "title";
    /**
     * Message codes for mHandler. They must stay distinct because handleMessage switches on them.
     */
    public static final int REQUEST_UPDATE_ADDRESS = 1;
    public static final int REQUEST_DISCOVERY_COMPLETE = 2;
    public static final int ERROR_FAIL_MESSAGE = 3;

    // This interface allows the parent activity to receive events from this fragment
    public interface NoticeDialogListener {
        void onAddressClick(String address);
    }

    private NoticeDialogListener mNoticeDialogListener;
    private ListView mListViewAddress;                                     // Show discovery result
    private ArrayAdapter<String> mAdapterAddress;                          // Array adapter
    private ConnectionInformation mInfo;                                   // Connection Information
    private ProgressDialog mDialog;                                        // Define dialog box
    /**
     * Guards against starting a second discovery. It is set true when a scan starts and cleared
     * when starting fails or discovery finishes with status 0 or 1.
     */
    private boolean mScanning = false;                                     // True while discovering
    /**
     * Set in onCreateDialog and cleared once a scan has started. Discovery therefore starts
     * automatically on the first resume only, not on every later resume.
     */
    private boolean mFirstCall = false;                                    // Just started?
    private PrinterDiscovery mPrinterDiscovery;                            // Printer discovery
    /**
     * Row positions in the list view index into this list, because rows are posted in this list's
     * order.
     */
    private List<DiscoveredPrinter> mAddressList; // Discovered printer list

    /**
     * Create a new instance of ScannerDialogFragment.
     * 
      * @return A new instance of ScannerDialogFragment.
     */
    public static ScannerDialogFragment newInstance(String title, ConnectionInformation info) {
        ScannerDialogFragment sdf = new ScannerDialogFragment();
        
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        // This key must match the one read in onCreateDialog.
        args.putSerializable(MainActivity.CONN_INFO, info);
        sdf.setArguments(args);
        
        return sdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get title.
        String title = getArguments().getString(TITLE);
        // Get connection information from arguments.
        mInfo = (ConnectionInformation) getArguments().getSerializable(MainActivity.CONN_INFO);
        // Set first call flag.
        mFirstCall = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.scanner_dialog, null);
        // Setup layout widgets.
        setupWidgets(layout);

        builder.setView(layout)
            .setTitle(title);
        // Return the AlertDialog object.
        return builder.create();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (mFirstCall) {
            // Start discovery.
            onScanStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a running discovery when the fragment leaves the foreground.
        if(mScanning) {
            onScanCancel();
        }
    }
    
    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement NoticeDialogListener. If it does not, attaching fails
        // with a ClassCastException that names the activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mNoticeDialogListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener.");
        }
    }

    /**
     * Set up widgets.
     *
     * @param layout Layout for inflate dialog.
     */
    private void setupWidgets(View layout) {
        // Get listView addressList
        mListViewAddress = (ListView) layout.findViewById(R.id.address_list);
        // Initialize the array adapter for the list view
        mAdapterAddress = new ArrayAdapter<String>(getActivity(), R.layout.address);
        mListViewAddress.setAdapter(mAdapterAddress);
        // Set up button.
        Button btnScan = (Button) layout.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start discovery
                onScanStart();
            }
        });
    }

    /**
     * A method to action that press Scan button.
     */
    private void onScanStart() {
        // Ignores Scan presses while a discovery is already running.
        if(mScanning) {
            return;
        }
        // The interface is read once and captured by the listener below, so results are listed for
        // the interface the scan started with.
        PrinterInterface itf = getPrinterIf();
        // Old rows are cleared before any new results arrive.
        mAdapterAddress.clear();
        // Item Listener
        mListViewAddress.setOnItemClickListener(mAddressListener);
        // Create discovery instance.
        mPrinterDiscovery = new PrinterDiscovery(getActivity());
        // Only status codes 0 and 1 lead to listing results and clearing mScanning. For any other
        // code this listener does nothing.
        PrinterListener printerListener = new PrinterListener() {
            @Override
            public void onDiscoveryFinished(int statusCode) {
                if ((statusCode == 0)
                        || (statusCode == 1)) {
                    try {
                        // Get discovered printers.
                        switch (itf) {
                            case PRN_IF_TCP: {
                                listTcpFoundPrinter();
                                break;
                            }
                            case PRN_IF_BT: {
                                listBluetoothFoundPrinter();
                                break;
                            }
                        }
                    } catch (PrinterException e) {
                        mHandler.obtainMessage(REQUEST_DISCOVERY_COMPLETE).sendToTarget();
                        popDialog(e.getClass().getSimpleName(), getString(R.string.err_code_msg) + e.getErrorCode());
                    } finally {
                        // Cleared even if listing throws, so Scan can be started again.
                        mScanning = false;
                    }
                }
            }
        };

        // Set before the thread starts, so a second Scan press is ignored and a fast finish clears
        // it afterwards.
        mScanning = true;
        // Discovery starts on its own thread. The first-call flag is reset right after, whether or
        // not that start succeeds.
        new Thread(new DiscoveryRunnable(mPrinterDiscovery, printerListener, itf), "discovery thread").start();

        // Reset first call flag.
        mFirstCall = false;
    }

    /**
     * Get Printer interface.
     * @return Printer interface.
     */
    private PrinterInterface getPrinterIf() {
        return getFragment().getPrinterIf(mInfo);
    }
    /**
     * Get CommandDialogFragment to popup information dialog.
     * @return CommandDialogFragment.
     */
    private CommandDialogFragment getFragment() {
        CommandDialogFragment cdf = new CommandDialogFragment();
        cdf.setActivity(getActivity());

        return cdf;
    }

    /**
     * Class of discovery thread.
     *
     */
    private class DiscoveryRunnable implements Runnable {
        PrinterDiscovery mDiscovery;
        PrinterListener mPrinterListener;
        PrinterInterface mPrinterInterface;

        public DiscoveryRunnable(PrinterDiscovery discovery, PrinterListener listener, PrinterInterface itf) {
            mDiscovery = discovery;
            mPrinterListener = listener;
            mPrinterInterface = itf;
        }

        @Override
        public void run() {
            // showProgressDialog builds a ProgressDialog on this thread, and an Android dialog
            // needs a Looper on the thread that creates it. Looper.loop at the end keeps this
            // thread processing its queue until the dialog is dismissed, or at once if the start
            // fails.
            Looper.prepare();
            try {
                // Start discovery.
                mDiscovery.startDiscoveryPrinter(mPrinterListener, mPrinterInterface, 1, 5);
                // Show progress dialog.
                showProgressDialog();
            } catch (PrinterException e) {
                mScanning = false;
                Looper.myLooper().quitSafely();
                // The exception travels as msg.obj; handleMessage casts it back to
                // PrinterException.
                mHandler.obtainMessage(ScannerDialogFragment.ERROR_FAIL_MESSAGE, e).sendToTarget();
            }

            Looper.loop();
        }
    }

    /**
     * Show progress dialog box while scanning printer.
     */
    private void showProgressDialog() {
        // Stays empty if the interface is neither TCP nor Bluetooth.
        String device = "";
        PrinterInterface itf = getPrinterIf();
        switch (itf) {
        case PRN_IF_TCP:
            device = getString(R.string.device_tcp);
            break;

        case PRN_IF_BT:
            device = getString(R.string.device_bt);
            break;
        }
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(device);
        mDialog.setMessage(getString(R.string.scanning_msg));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touching outside the dialog cancels it, and the cancel listener below then cancels the
        // discovery.
        mDialog.setCanceledOnTouchOutside(true);
        // Cancel event by outside click.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onScanCancel();
            }
        });
        // Runs on this discovery thread; ending its loop lets the thread finish.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Looper.myLooper().quitSafely();
            }
        });

        mDialog.show();
    }

    private void dismissProgressDialog() {
        // mDialog is null until a progress dialog has been shown.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Action that cancel scanning printer.
     */
    private void onScanCancel() {
        // mPrinterDiscovery is set by onScanStart before either caller can reach here. This does
        // not clear mScanning.
        try {
            // Cancel discovery.
            mPrinterDiscovery.cancelDiscoveryPrinter();
        } catch (PrinterException e) {
            mHandler.obtainMessage(ERROR_FAIL_MESSAGE, e).sendToTarget();
        }
    }

    /**
     * Set listener on the address list.
     */
    private AdapterView.OnItemClickListener mAddressListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Stays empty if the interface is neither TCP nor Bluetooth.
            String address = "";
            PrinterInterface itf = getPrinterIf();
            switch (itf) {
            case PRN_IF_TCP:
                // position indexes mAddressList directly, which holds only while the rows match
                // the list order.
                address = mAddressList.get(position).getIpAddress();
                break;

            case PRN_IF_BT:
                address = mAddressList.get(position).getBluetoothAddress();
                break;
            }

            // The host receives the address before this dialog is dismissed.
            mNoticeDialogListener.onAddressClick(address);
            dismiss();
        }
    };

    /**
     * Listing IP Address of detected printer.
     */
    private void listTcpFoundPrinter() throws PrinterException {
        // Get list of detected printer on TCP/IP interface.
        mAddressList = mPrinterDiscovery.getFoundPrinter();
        for (DiscoveredPrinter printer : mAddressList) {
            // Each row shows the model and the address on two lines.
            String address = printer.getPrinterModel() + "\n" + printer.getIpAddress();

            mHandler.obtainMessage(REQUEST_UPDATE_ADDRESS, address).sendToTarget();
        }
        // Sent after all rows from the same thread, so the handler adds every row before it
        // dismisses the progress dialog.
        mHandler.obtainMessage(REQUEST_DISCOVERY_COMPLETE).sendToTarget();
    }

    /**
     * Listing Bluetooth Address of detected printer.
     */
    private void listBluetoothFoundPrinter() throws PrinterException {
        // Get list of detected printer on Bluetooth interface.
        mAddressList = mPrinterDiscovery.getFoundPrinter();
        for (DiscoveredPrinter printer : mAddressList) {
            // Each row shows the model and the Bluetooth address on two lines.
            String address = printer.getPrinterModel() + "\n" + printer.getBluetoothAddress();

            mHandler.obtainMessage(REQUEST_UPDATE_ADDRESS, address).sendToTarget();
        }
        // Sent after all rows from the same thread, so the handler adds every row before it
        // dismisses the progress dialog.
        mHandler.obtainMessage(REQUEST_DISCOVERY_COMPLETE).sendToTarget();
    }

    /**
     * Handle UI.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REQUEST_UPDATE_ADDRESS:
                // REQUEST_UPDATE_ADDRESS messages must carry a String.
                String address = (String) msg.obj;
                // After this point, you add new values.
                mAdapterAddress.add(address);
                break;

            case REQUEST_DISCOVERY_COMPLETE:
                // Dismiss the progress dialog.
                dismissProgressDialog();
                break;

            case ERROR_FAIL_MESSAGE:
                PrinterException e = (PrinterException) msg.obj;
                popDialog(e.getClass().getSimpleName(), getString(R.string.err_code_msg) + e.getErrorCode());
                break;
            }
        }
    };

    /**
     * Pop to error dialog.
     *
     * @param title   Error dialog title.
     * @param message Error message.
     */
    public void popDialog(String title, String message) {
        getFragment().popDialog(title, message);
    }
}
