/*
 * Lets the user browse device storage in a list and send a chosen file to the printer. Picking a
 * directory reloads the list with its sorted contents. Picking a file records its path; for bmp,
 * jpg, jpeg or png the user is first asked whether to dither. The path and dithering mode are kept
 * in fields that onRequestSend reads. The fragment registers itself as the base class's request
 * sender and starts the send through doRequest.
 */
package com.brilavik.sdk.mobileprinter.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brilavik.sdk.mobileprinter.Alignment;
import com.brilavik.sdk.mobileprinter.Dithering;
import com.brilavik.sdk.mobileprinter.PrinterException;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class SendFileDialogFragment extends CommandDialogFragment implements CommandDialogFragment.RequestSender {

    /**
     * Index of the dithering choice that is marked first in the prompt; 1 is "Enabled" in the
     * items array, so error-diffusion dithering is the default for images.
     */
    private final static int DEFAULT_INDEX = 1;

    private ListView        mListViewFile;
    private ArrayAdapter<String> mAdapterFile;

    /**
     * Entries in the same order as the adapter rows, so a clicked row position indexes straight
     * into this array; null after a listing that returned no array.
     */
    private File[]          mFileList;

    /**
     * Path and mode given to sendDataFile; mDithering keeps its last value, so a non-image file is
     * sent with the mode chosen at the previous image prompt, or disabled if there was none.
     */
    private String          mFilePath = "";
    private Dithering       mDithering = Dithering.DITHERING_DISABLE;

    /**
     * Row currently marked in the dithering prompt; 0 means disabled and any other value means
     * error diffusion.
     */
    private int             checkedItem = DEFAULT_INDEX;

    /**
     * Builds the fragment with the connection information stored in its arguments under
     * MainActivity.CONN_INFO.
     */
    public static SendFileDialogFragment newInstance(ConnectionInformation connectionInfo) {
        SendFileDialogFragment newInstance = new SendFileDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MainActivity.CONN_INFO,
                connectionInfo);
        newInstance.setArguments(args);
        return newInstance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Registers this fragment as the sender that the base class uses for doRequest.
        mRequestSender = this;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.send_file_dialog,
                null);
        mListViewFile = (ListView) layout.findViewById(R.id.file_list);

        // The inflated layout is handed to the base class before super.onCreateDialog is called.
        setLayout(layout);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.select_file_title);

        return dialog;
    }

    @Override
    protected void setupWidgets() {
        // Rows hold only display names; the File objects behind them sit in mFileList at the same
        // positions.
        mAdapterFile = new ArrayAdapter<>(getActivity(), R.layout.file);
        mListViewFile.setAdapter(mAdapterFile);
        mListViewFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File selectedFile = mFileList[(int)position];
                if (selectedFile.isDirectory()) {
                    // A directory reloads the list with its contents and shows its path as the
                    // dialog title.
                    updateFileList(selectedFile.getAbsolutePath(), selectedFile.getPath());
                } else {
                    mFilePath = selectedFile.getAbsolutePath();

                    //데이터의 확장자 추출
                    int idx = mFilePath.lastIndexOf(".");
                    // A name with no dot has no extension, and the method returns without sending
                    // anything.
                    if(idx < 0){
                        return;
                    }
                    // Example: "Pic.Photo.JPG" finds the last dot and gives extName "jpg", which
                    // maps to 1; Locale.US keeps the lowercase conversion independent of the
                    // device locale.
                    String extName = mFilePath.substring(idx + 1).toLowerCase(Locale.US);

                    //확장자별 case 구문
                    int dataType = -1;
                    switch(extName){
                        case "bmp":
                            dataType = 0;
                            break;
                        case "jpg":
                            dataType = 1;
                            break;
                        case "jpeg":
                            dataType = 2;
                            break;
                        case "png":
                            dataType = 3;
                            break;
                    }

                    // Only the four image types get the dithering prompt; any other extension,
                    // such as "txt", leaves dataType at -1 and is sent at once with the current
                    // mDithering.
                    if(dataType == 0 || dataType == 1 || dataType == 2 || dataType == 3){
                        final String[] items = { "Disabled", "Enabled" };
                        // Each image starts from the choice the prompt shows.
                        checkedItem = DEFAULT_INDEX;
                        AlertDialog dialogDither = new AlertDialog.Builder(getActivity())
                                .setTitle("Dithering")
                                .setSingleChoiceItems(items, DEFAULT_INDEX, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only records the marked row; the mode is decided when OK
                                        // is pressed.
                                        checkedItem = which;
                                        Toast.makeText(getActivity(), items[which], Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(checkedItem == 0){
                                            mDithering = Dithering.DITHERING_DISABLE;
                                        } else{
                                            mDithering = Dithering.DITHERING_ERRORDIFFUSION;
                                        }
                                        dialog.dismiss();
                                        // The send starts only after mDithering is set, so
                                        // sendDataFile uses this choice; closing the prompt
                                        // without OK sends nothing.
                                        doRequest(true);
                                    }
                                }).create();
                        dialogDither.show();
                    } else{
                        doRequest(true);
                    }
                }
            }
        });

        // The first listing starts at the external storage root.
        updateFileList(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    @Override
    public String onRequestSend() throws PrinterException {
        // Left alignment is set before the file data is sent.
        mPrinterManager.setStandardModeAlignment(Alignment.ALIGN_LEFT);
        mPrinterManager.sendDataFile(mFilePath, mDithering);

        return getString(R.string.print_ok_msg);
    }

    /**
     * The title changes only when the dialog already exists; the list is reloaded either way.
     */
    private void updateFileList(String path, String title) {
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
        updateFileList(path);
    }

    private void updateFileList(String path) {
        try {
            // Clearing first means a failed or empty listing leaves an empty list.
            mAdapterFile.clear();
            mFileList = listSortedFiles(new File(path));

            // listSortedFiles returns null when listFiles gives no array.
            if (mFileList != null) {
                for (File file : mFileList) {
                    // Directories get a trailing slash, for example "Download/", so they stand
                    // apart from files.
                    String displayFilename = file.isDirectory()
                            ? file.getName() + "/" : file.getName();
                    mAdapterFile.add(displayFilename);
                }
            }
        } catch (SecurityException se) {
            // An unreadable directory shows the exception's message and closes this dialog.
            popDialog(se.getClass().getSimpleName(), se.getMessage());
            dismiss();
        }
    }

    /**
     * Returns the directory's entries in FileInformation's natural order and returns null if the
     * listing fails. It throws SecurityException, naming the path, when the directory cannot be
     * read.
     */
    private File[] listSortedFiles(File baseDirectory) throws SecurityException {
        // readable?
        if (!baseDirectory.canRead()) {
            throw new SecurityException( getString(R.string.cannot_read_msg)
                    + "\n" + baseDirectory.getAbsolutePath() + "/");
        }

        // get files in directory; a failed listing gives no list
        File[] filesInBaseDirectory = baseDirectory.listFiles();
        if (filesInBaseDirectory == null) {
            return null;
        }

        // use FileInformation to sort
        FileInformation[] fi = new FileInformation[filesInBaseDirectory.length];
        for (int i = 0; i < filesInBaseDirectory.length; i++) {
            fi[i] = new FileInformation(filesInBaseDirectory[i]);
        }
        // Arrays.sort needs FileInformation to be Comparable; its compareTo sets the order shown
        // in the list.
        Arrays.sort(fi);

        // collect the sorted files
        File[] sortedFilesInBaseDirectory = new File[filesInBaseDirectory.length];
        // Unwrapped back to File objects so callers index the same order that the adapter shows.
        for (int i = 0; i < sortedFilesInBaseDirectory.length; i++) {
            sortedFilesInBaseDirectory[i] = fi[i].getFile();
        }

        return sortedFilesInBaseDirectory;
    }
}
