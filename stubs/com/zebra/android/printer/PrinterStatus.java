// Stand-in for the Zebra printer SDK (com.zebra.android.printer.PrinterStatus): only the members
// the app calls, written for this build. Not the vendor's code.
package com.zebra.android.printer;

/**
 * A printer's state when it was asked.
 */
public class PrinterStatus {

    public final boolean isReadyToPrint;

    PrinterStatus(boolean isReadyToPrint) {
        this.isReadyToPrint = isReadyToPrint;
    }
}
