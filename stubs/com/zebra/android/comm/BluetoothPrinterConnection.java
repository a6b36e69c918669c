// Stand-in for the Zebra printer SDK (com.zebra.android.comm.BluetoothPrinterConnection): only
// the members the app calls, written for this build. Not the vendor's code. There is no
// Bluetooth here, so opening always fails with ZebraPrinterConnectionException.
package com.zebra.android.comm;

/**
 * A printer reached over Bluetooth by its MAC address.
 */
public class BluetoothPrinterConnection implements ZebraPrinterConnection {

    private final String macAddress;

    public BluetoothPrinterConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ZebraPrinterConnectionException {
        throw new ZebraPrinterConnectionException("Could not connect to printer " + macAddress + " : Bluetooth is not available");
    }

    @Override
    public void close() {
    }

    @Override
    public void write(byte[] data) throws ZebraPrinterConnectionException {
        throw new ZebraPrinterConnectionException("Printer connection is not open");
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
