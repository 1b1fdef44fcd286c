/*
 * Runs printer searches over Bluetooth or Wi-Fi for one fixed model and keeps the current search
 * in a single discoverer field. Starting a search cancels a running one and checks that the
 * adapter is present and enabled. For Wi-Fi it also clamps retry and timeout, then points the
 * config reader at the external files folder before the search begins. Cancelling and reading
 * results both need a discoverer created by an earlier start.
 */
package com.brilavik.sdk.mobileprinter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.brilavik.sdk.mobileprinter.connection.discovery.BluetoothDiscoverer;
import com.brilavik.sdk.mobileprinter.connection.discovery.Discoverer;
import com.brilavik.sdk.mobileprinter.connection.discovery.WiFiDiscoverer;
import com.brilavik.sdk.mobileprinter.utility.ConfigFileReader;
import com.brilavik.sdk.mobileprinter.utility.Logging;

import java.io.IOException;
import java.util.ArrayList;

public class PrinterDiscovery {

    public static final String TAG = PrinterDiscovery.class.getSimpleName();

    /**
     * Passed as the address to every log call, since no printer is connected during discovery.
     */
    private final String NO_ADDRESS = "";

    /**
     * アプリケーションのコンテキスト
     */
    private final Context context;

    /**
     * マネージャーの現在のモデル
     */
    private final PrinterModel printerModel = PrinterModel.PRN_MODEL_MP_A40;

    /**
     * プリンタ検索をバックグラウンド実行するためのインスタンス
     */
    private Discoverer discoverer;

    /**
     * プリンタアクセス用インスタンスを生成する
     *
     * @param context アプリケーションのコンテキスト
     */
    public PrinterDiscovery(Context context) {
        this.context = context;
        Logging.setupLogFile(this.context.getExternalFilesDir(null).getAbsolutePath());
        Logging.i(TAG, NO_ADDRESS, "============ Discovery Log start ============");
    }

    /**
     * プリンタの検索を開始する
     *
     * @param listener リスナー
     * @param printerInterface プリンタの接続方法(Bluetooth or WiFi)を指定
     * @param retry リトライ回数(WiFiのみ)
     * @param timeout タイムアウト時間(WiFiのみ)
     *
     * @throws PrinterException Bluetoothの場合に『Bluetoothが未サポート/未設定』,WiFiの場合に『WiFiが未サポート/未設定』の場合に発生する
     */
    public void startDiscoveryPrinter(PrinterListener listener, PrinterInterface printerInterface, int retry, int timeout) throws PrinterException {
        Logging.i(TAG, NO_ADDRESS, "Start discovery, interface: " + printerInterface + ", retry: " + retry + ", timeout: " + timeout);

        if (printerInterface == null) {
            Logging.e(TAG, NO_ADDRESS, "Printerinterface is null!");
            throw new PrinterException(ErrorCode.ERR_PARAM, "Printerinterface is null!");
        } else if (printerInterface == PrinterInterface.PRN_IF_USB) {
            throw new PrinterException(ErrorCode.ERR_PARAM, "Can not discovery USB device!");
        }

        if (discoverer != null && discoverer.isDiscovering()) {
            Logging.w(TAG, NO_ADDRESS, "Discovery is already running. Stop current discovery and restart a new one.");
            discoverer.cancelDiscovery();
        }

        switch (printerInterface) {
            case PRN_IF_BT:
                // Bluetooth discovery takes no retry or timeout, so both arguments are dropped.
                Logging.w(TAG, NO_ADDRESS, "Interface is Bluetooth. Ignore retry and timeout parameter.");
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (adapter == null) {
                    Logging.e(TAG, NO_ADDRESS, "Bluetooth is not supported!");
                    throw new PrinterException(ErrorCode.ERR_INIT_FAILED, "Bluetooth is not supported!");
                } else if (!adapter.isEnabled()) {
                    Logging.e(TAG, NO_ADDRESS, "Bluetooth is not enabled!");
                    throw new PrinterException(ErrorCode.ERR_INIT_FAILED, "Bluetooth is not enabled!");
                }

                discoverer = new BluetoothDiscoverer(printerModel, listener, context);
                break;
            case PRN_IF_TCP:
                // Out-of-range values are clamped rather than rejected: a timeout of 0 becomes 3
                // and 90 becomes 60; a retry of 0 becomes 1 and 7 becomes 5.
                if (timeout < 3) {
                    Logging.w(TAG, NO_ADDRESS, "timeout < 3, set timeout to 3");
                    timeout = 3;
                } else if (timeout > 60) {
                    Logging.w(TAG, NO_ADDRESS, "timeout > 60, set timeout to 60");
                    timeout = 60;
                }

                if (retry < 1) {
                    Logging.w(TAG, NO_ADDRESS, "retry < 1, set retry to 1");
                    retry = 1;
                } else if (retry > 5) {
                    Logging.w(TAG, NO_ADDRESS, "retry > 5, set retry to 5");
                    retry = 5;
                }

                final WifiManager manager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                if (manager == null) {
                    Logging.e(TAG, NO_ADDRESS, "WiFi is not supported!");
                    throw new PrinterException(ErrorCode.ERR_INIT_FAILED, "WiFi is not supported!");
                } else if (manager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    Logging.e(TAG, NO_ADDRESS, "WiFi is not enabled!");
                    throw new PrinterException(ErrorCode.ERR_INIT_FAILED, "WiFi is not enabled!");
                }

                discoverer = new WiFiDiscoverer(printerModel, listener, context, retry, timeout);
                break;
            default:
                throw new PrinterException(ErrorCode.ERR_PARAM, "Unknown interface!");
        }

        try {
            // The config file location is set just before the search starts. An IOException
            // surfaces as ERR_INIT_FAILED, with the discoverer field already pointing at the new
            // instance.
            ConfigFileReader.setConfigFile(context.getExternalFilesDir(null).getAbsolutePath());
            discoverer.startDiscovery();
        } catch (IOException e) {
            Logging.e(TAG, NO_ADDRESS, "Failed to start discovery: " + e);
            throw new PrinterException(ErrorCode.ERR_INIT_FAILED, "Failed to start disocvery: " + e);
        }
    }

    /**
     * プリンタの検索をキャンセルする
     *
     * @throws PrinterException 検索が開始されていない場合に発生する
     */
    public void cancelDiscoveryPrinter() throws PrinterException {
        // A search that has already finished also counts as not started, so cancelling it throws
        // ERR_INVALID_STATE.
        if (discoverer == null || !discoverer.isDiscovering()) {
            throw new PrinterException(ErrorCode.ERR_INVALID_STATE, "Discovery is not yet started.");
        }

        discoverer.cancelDiscovery();
    }

    /**
     * 発見したプリンタ一覧を取得する
     *
     * @return 発見したプリンタの一覧
     */
    public ArrayList<DiscoveredPrinter> getFoundPrinter() throws PrinterException {
        // Only a missing discoverer is rejected, so results can be read during a search or after
        // it ends or is cancelled.
        if (discoverer == null) {
            throw new PrinterException(ErrorCode.ERR_INVALID_STATE, "Discovery is not yet started.");
        }
        // Returns a new list holding the same DiscoveredPrinter objects, so callers can change the
        // list without touching the discoverer's collection.
        final ArrayList<DiscoveredPrinter> foundList = new ArrayList<>();
        for (DiscoveredPrinter item : discoverer.getDiscoveredPrinter()) {
            foundList.add(item);
        }

        return foundList;
    }
}
