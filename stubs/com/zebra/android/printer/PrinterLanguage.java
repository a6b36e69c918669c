// Stand-in for the Zebra printer SDK (com.zebra.android.printer.PrinterLanguage): only the
// members the app calls, written for this build. Not the vendor's code.
package com.zebra.android.printer;

/**
 * A printer's control language.
 */
public enum PrinterLanguage {
    ZPL, CPCL
}
