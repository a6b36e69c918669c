// Stand-in for the Zebra printer SDK (com.zebra.android.printer.ZebraPrinter): only the members
// the app calls, written for this build. Not the vendor's code.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnectionException;

/**
 * A printer on an open connection.
 */
public interface ZebraPrinter {

    PrinterStatus getCurrentStatus() throws ZebraPrinterConnectionException;

    PrinterLanguage getPrinterControlLanguage();
}
