// Stand-in for the Zebra printer SDK (com.zebra.android.printer.ZebraPrinterFactory): only the
// members the app calls, written for this build. Not the vendor's code. It stands in for a
// mobile receipt printer that speaks CPCL: it does not query the device, so a plain listener on
// the other end of a TCP connection receives nothing but what the app writes.
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class ZebraPrinterFactory {

    /**
     * The printer on an open connection. Its status reports ready while the connection stays
     * open.
     */
    public static ZebraPrinter getInstance(final ZebraPrinterConnection connection)
            throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ZebraPrinterConnectionException("Printer connection is not open");
        }
        return new ZebraPrinter() {
            @Override
            public PrinterStatus getCurrentStatus() {
                return new PrinterStatus(connection.isConnected());
            }

            @Override
            public PrinterLanguage getPrinterControlLanguage() {
                return PrinterLanguage.CPCL;
            }
        };
    }
}
