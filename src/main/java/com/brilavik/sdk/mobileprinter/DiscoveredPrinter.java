/*
 * Value object for one printer found by a search. Its getters return the address fields only for
 * the matching interface and an empty string otherwise. equals and hashCode compare all five
 * fields, so the same printer reported twice counts as one entry.
 */
package com.brilavik.sdk.mobileprinter;

public class DiscoveredPrinter {

    /**
     * プリンタモデル名
     */
    private String _printerModel;

    /**
     * プリンタインターフェイス
     */
    private PrinterInterface _printerInterface;

    /**
     * プリンタアドレス
     *
     * Bluetoothのとき : "00:11:22:33:44:55"
     * WiFiのとき : "192.168.1.xxx"
     */
    private String _printerAddress;

    /**
     * WiFi接続するプリンタのMACアドレス(UI表示用)
     *
     * Bluetoothのとき : ""(空文字)
     * WiFiのとき : "00-11-22-33-44-55"
     */
    private String _macAddress;

    /**
     * WiFi接続するプリンタのシリアルナンバー
     *
     * Bluetoothのとき: ""(空文字)
     * WiFiのとき: "Z0123456789"
     */
    private String _serialNumber;

    /**
     * コンストラクタ
     *
     * @param printerModel プリンタモデル名
     * @param printerInterface プリンタインターフェイス
     * @param printerAddress プリンタアドレス(BT or WiFi対応)
     * @param macAddress WiFi接続するプリンタのMACアドレス(UI表示用)
     * @param serialNumber WiFi接続するプリンタのシリアルナンバー
     */
    public DiscoveredPrinter(String printerModel, PrinterInterface printerInterface, String printerAddress, String macAddress, String serialNumber) {
        _printerModel = printerModel;
        _printerInterface = printerInterface;
        _printerAddress = printerAddress;
        _macAddress = macAddress;
        _serialNumber = serialNumber;
    }

    public String getPrinterModel() {
        // A null model name is returned as "" so callers never get null here.
        return (_printerModel == null)? "" : _printerModel;
    }

    public String getBluetoothAddress() {
        return (_printerInterface == PrinterInterface.PRN_IF_BT)? _printerAddress: "";
    }

    public String getIpAddress() {
        return (_printerInterface == PrinterInterface.PRN_IF_TCP)? _printerAddress: "";
    }

    public String getMacAddress() {
        // The MAC address and, below, the serial number are given only for TCP printers; a
        // Bluetooth entry returns "" even if the fields hold values.
        return (_printerInterface == PrinterInterface.PRN_IF_TCP)? _macAddress: "";
    }

    public String getSerialNumber() {
        return (_printerInterface == PrinterInterface.PRN_IF_TCP)? _serialNumber: "";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DiscoveredPrinter)) {
            return false;
        }

        DiscoveredPrinter theirs = (DiscoveredPrinter)obj;

        // The model, MAC and serial are compared null-safely. The address is compared with a
        // direct equals call, so this object's address must be non-null.
        return ((_printerModel == null && theirs._printerModel == null) || (_printerModel != null && _printerModel.equals(theirs._printerModel)))
                && (_printerInterface == theirs._printerInterface)
                && (_printerAddress.equals(theirs._printerAddress))
                && ((_macAddress == null && theirs._macAddress == null) || (_macAddress != null && _macAddress.equals(theirs._macAddress)))
                && ((_serialNumber == null && theirs._serialNumber == null) || (_serialNumber != null && _serialNumber.equals(theirs._serialNumber)));
    }

    @Override
    public int hashCode() {
        // Folds the same five fields as equals with the usual 31 multiplier, and null strings add
        // 0, so equal objects get equal hashes.
        int hash = 0;
        hash = hash * 31 + ((_printerModel == null)? 0 : _printerModel.hashCode());
        hash = hash * 31 + _printerInterface.hashCode();
        hash = hash * 31 + _printerAddress.hashCode();
        hash = hash * 31 + ((_macAddress == null)? 0 : _macAddress.hashCode());
        hash = hash * 31 + ((_serialNumber == null)? 0 : _serialNumber.hashCode());
        return hash;
    }
}
