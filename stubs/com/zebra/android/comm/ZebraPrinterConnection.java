// Stand-in for the Zebra printer SDK (com.zebra.android.comm.ZebraPrinterConnection): only the
// members the app calls, written for this build. Not the vendor's code.
package com.zebra.android.comm;

/**
 * A connection to a printer: open it, write bytes to it, close it.
 */
public interface ZebraPrinterConnection {

    void open() throws ZebraPrinterConnectionException;

    void close() throws ZebraPrinterConnectionException;

    void write(byte[] data) throws ZebraPrinterConnectionException;

    boolean isConnected();
}
