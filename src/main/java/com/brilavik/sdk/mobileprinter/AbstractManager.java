/*
 * Base class for printer managers: the constructor starts a log file in the app's external files
 * folder and announces it to the media scanner, and the other methods are guards to call before
 * printer work. assertConnection runs cumulative checks by level, from the open flag to
 * reachability and callback thread to the printer's error flags. Every check reads the shared
 * transporter field, which this class never assigns. assertFileValidity checks a print file's path
 * and returns its lowercase extension.
 */
package com.brilavik.sdk.mobileprinter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brilavik.sdk.mobileprinter.transfer.Transporter;
import com.brilavik.sdk.mobileprinter.transfer.WiFiDataTransporter;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.File;
import java.util.Locale;

/**
 * マネージャーの抽象基底クラス
 *
 */
public abstract class AbstractManager {

    /**
     * Shared link to the printer; every check and log call goes through it, so it must be set
     * before any guard runs.
     */
    protected Transporter transporter;

    protected final Context context;

    /**
     * Gate for the lowest check level: while false, assertConnection fails with ERR_NOT_OPENED at
     * every level.
     */
    protected boolean isOpened = false;

    private static final String TAG = AbstractManager.class.getSimpleName();

    /**
     * Levels are compared with >=, so each one also runs the checks below it: CHECK_ALL (2) runs
     * the open, offline and error-status checks in that order.
     */
    protected final int CHECK_OPENED = 0;
    protected final int CHECK_OFFLINE = 1;
    protected final int CHECK_ALL = 2;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションのコンテキスト
     */
    AbstractManager(Context context) {
        this.context = context;
        Logging.setupLogFile(this.context.getExternalFilesDir(null).getAbsolutePath());
        // The media scan broadcast makes the new log file visible to file browsers on the device.
        this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(Logging.getLogFile())));
        Logging.i(TAG, "", "============ Log start ============");
    }

    /**
     * 接続状態となっていて利用可能か否かを確認する
     *
     * @param level 確認する内容
     * @throws PrinterException 接続されていない場合に発生する
     */
    protected void assertConnection(int level) throws PrinterException {
        if (level >= CHECK_OPENED) {
            if (!isOpened) {
                throw new PrinterException(ErrorCode.ERR_NOT_OPENED, "No available connection.");
            }
        }

        if (level >= CHECK_OFFLINE) {
            checkOfflineStatus();

            // Refuses calls made on the transporter's callback thread, and only after the offline
            // check has passed.
            if (Thread.currentThread().getId() == transporter.getCallbackThreadId()) {
                throw new PrinterException(ErrorCode.ERR_INVALID_STATE, "PrinterManager object should not be access in callback body.");
            }
        }

        if (level >= CHECK_ALL) {
            checkErrorStatus();
        }
    }

    /**
     * Pingが飛ぶか飛ばないかをチェックする
     *
     * @throws PrinterException Pingを拒否した場合に発生する
     */
    protected void checkOfflineStatus() throws PrinterException {
        try {
            // Stays false for transports other than WiFiDataTransporter, so for them the offline
            // flag alone decides the result.
            boolean icmpSuccess = false;
            if (transporter instanceof WiFiDataTransporter) {
                icmpSuccess = ((WiFiDataTransporter) transporter).icmpEcho();

            }
            PrinterStatus myStatus = transporter.getCurrentPrinterStatus();
            // Both conditions must hold to fail: a Wi-Fi printer flagged offline that still
            // answers the ICMP echo is treated as reachable.
            if (myStatus.getErrOffline() && !icmpSuccess) {
                throw new PrinterException(ErrorCode.ERR_OFFLINE, "Offline error");
            }
        } catch (PrinterException e) {
            // Element 0 of the stack trace is the throw site, so the log names the class and line
            // that raised the error.
            Logging.e(TAG, transporter.getClientAddress(), e.getMessage() + "(" + e.getStackTrace()[0].getClassName() + ":" + e.getStackTrace()[0].getLineNumber() + ")");
            throw e;
        } catch (NullPointerException e) {
            Logging.e(TAG, "", e.getMessage() + "(" + e.getStackTrace()[0].getClassName() + ":" + e.getStackTrace()[0].getLineNumber() + ")");
            throw new PrinterException(ErrorCode.ERR_OFFLINE, "Offline error");
        }
    }

    /**
     * プリンタのエラーステータスを確認する
     *
     * @throws PrinterException エラーステータスの場合に発生する
     */
    protected void checkErrorStatus() throws PrinterException {
        // The status is read outside the try, so a failure in this call is not logged by this
        // method.
        PrinterStatus myStatus = transporter.getCurrentPrinterStatus();
        try {
            // Only the first set flag in this chain is reported: if out-of-paper and cover-open
            // are both set, the message is "Error out of paper".
            if (myStatus.getErrVoltage()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error voltage");
            } else if (myStatus.getErrHardware()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error hardware");
            } else if (myStatus.getErrHeadTemperature()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error head temperature");
            } else if (myStatus.getErrOutOfPaper()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error out of paper");
            } else if (myStatus.getErrMarkPaperJam()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error mark paper jam");
            } else if (myStatus.getErrCoverOpen()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error cover open");
            } else if (myStatus.getErrBattery()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "Error battery");
            } else if (myStatus.getStateReturnWaiting()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "State return waiting");
            } else if (myStatus.getStateFlashMemoryRewriting()) {
                throw new PrinterException(ErrorCode.ERR_PRINTER_STATUS_ERROR, "State flash memory rewriting");
            }
        } catch (PrinterException e) {
            Logging.e(TAG, transporter.getClientAddress(), e.getMessage() + "(" + e.getStackTrace()[0].getClassName() + ":" + e.getStackTrace()[0].getLineNumber() + ")");
            throw e;
        }
    }

    /**
     * 印刷するファイルの正当性をチェックする
     *
     * @throws PrinterException チェックエラーの場合に発生する
     */
    protected String assertFileValidity(String filePath) throws PrinterException {
        // Only null is rejected here; any other string goes on to the existence check.
        if (filePath == null) {
            Logging.e(TAG, transporter.getClientAddress(), "File path is empty!");
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "File path is empty!");
        }

        File file = new File(filePath);
        if (!file.exists()) {
            String message = "File does not exist! " + file.getAbsolutePath();
            Logging.e(TAG, transporter.getClientAddress(), message);
            throw new PrinterException(ErrorCode.ERR_NOT_FOUND, message);
        }

        // The limit is 1,048,576 bytes, so a file of exactly 1 MiB passes and one byte more fails.
        if (file.length() > 1024 * 1024) {
            Logging.e(TAG, transporter.getClientAddress(), "File size is larger than 1 MByte!");
            throw new PrinterException(ErrorCode.ERR_OVER_MAX_DATA_SIZE, "File size is larger than 1 MByte!");
        }

        // The last dot anywhere in the path marks the extension, for example "label.PNG" returns
        // "png". Locale.US keeps the lowercasing independent of the device language.
        int index = filePath.lastIndexOf(".");
        if (index < 0) {
            Logging.e(TAG, transporter.getClientAddress(), "Can not recognize file type!");
            throw new PrinterException(ErrorCode.ERR_FILE_INVALID, "Can not recognize file type!");
        }

        Logging.i(TAG, transporter.getClientAddress(), "File path: " + filePath);
        String ext = filePath.substring(index + 1);
        return ext.toLowerCase(Locale.US);
    }
}
