/*
 * Takes all its behaviour from MonitoringDataTransporter except the interface kind, which it
 * reports as PRN_IF_BT so callers can tell a Bluetooth link apart.
 */
package com.brilavik.sdk.mobileprinter.transfer;

import com.brilavik.sdk.mobileprinter.PrinterInterface;
import com.brilavik.sdk.mobileprinter.connection.Controller;

/**
 * Transporter for a printer connected over Bluetooth.
 */
public class BluetoothDataTransporter extends MonitoringDataTransporter {

    public BluetoothDataTransporter(Controller controller) {
        super(controller);
    }

    @Override
    public PrinterInterface getPrinterInterface() {
        return PrinterInterface.PRN_IF_BT;
    }
}
