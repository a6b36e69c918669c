// Stand-in for the Zebra printer SDK
// (com.zebra.android.printer.ZebraPrinterLanguageUnknownException): only the members the app
// calls, written for this build. Not the vendor's code.
package com.zebra.android.printer;

/**
 * The printer's control language could not be told.
 */
public class ZebraPrinterLanguageUnknownException extends Exception {
}
