// Stand-in for the Zebra printer SDK (com.zebra.android.comm.ZebraPrinterConnectionException):
// only the members the app calls, written for this build. Not the vendor's code.
package com.zebra.android.comm;

/**
 * A printer connection could not be opened, written to or closed.
 */
public class ZebraPrinterConnectionException extends Exception {

    public ZebraPrinterConnectionException(String message) {
        super(message);
    }
}
