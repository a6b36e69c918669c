/*
 * Builds a ride receipt as printer commands and sends it to a Zebra printer over Bluetooth or TCP,
 * on a background thread. `print` stores the activity, replaces the dialog helper and starts a
 * worker thread. The worker runs `doPerformTest`, which opens the connection, checks printer
 * status and calls `printReport`. `printReport` gets the bytes from `getConfigLabel` and writes
 * them. `getConfigLabel` lays out the CPCL receipt from the `ReportDetail` fields and sizes. The
 * fields are shared between the calling thread and the worker, and each `print` call overwrites
 * them.
 */
package co.dorvalin.cmsmobile.zebra.reports;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.cms_common.util.DateUtil;
import co.velrezo.cms_common.util.PrinterSettingUtil;
import co.dorvalin.cmsmobile.util.Sleeper;
import co.velrezo.cms_common.util.UIHelper;
import co.dorvalin.cmsmobile.zebra.IPrintCallback;
import co.dorvalin.cmsmobile.zebra.ReportConfiguration;
import co.dorvalin.cmsmobile.zebra.ReportDetail;

import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.TcpPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.PrinterLanguage;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;
import com.zebra.android.printer.ZebraPrinterLanguageUnknownException;

import java.text.ParseException;
import java.util.Date;

public class JobReceiptPrint {

    private static final String TAG = JobReceiptPrint.class.getName();

    /**
     * Set by each `print` call and read on the worker thread to look up printer settings.
     */
    private Activity activity;
    /**
     * Replaced in `doPerformTest` for every job, and written to by `printReport` with that same
     * connection.
     */
    ZebraPrinterConnection zebraPrinterConnection;
    /**
     * Recreated on every `print`; any helper left from an earlier call is closed first so only one
     * is held.
     */
    UIHelper helper;

    /**
     * Returns at once; printing runs on the thread started here, and `callback` may be null.
     */
    public void print(Activity activity, final ReportDetail reportDetail, final IPrintCallback callback) {
        this.activity = activity;

        if (helper != null) {
            helper.close();
            helper = null;
        }
        // Built here before the thread starts, so the worker always finds a non-null helper when
        // it shows dialogs.
        helper = new UIHelper(activity);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Gives the worker thread its own message queue. Looper.loop() then runs what the
                // print work posted to it and returns, so the thread ends.
                Looper.prepare();

                // Connection open and write run here rather than on the calling thread, so the
                // blocking printer I/O stays off the UI thread.
                doPerformTest(reportDetail);

                // Reached after an invalid port, a not-ready printer or a connection error, since
                // `doPerformTest` handles those itself. An unknown connectivity mode instead
                // throws out of `run`, and the callback is then not made.
                if (callback != null) {
                    callback.PrintCompleted(null);
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }, "jobReceipt_print");
        t.start();
    }

    private void doPerformTest(ReportDetail reportDetail) throws IllegalArgumentException {

        // Mode 1 selects Bluetooth and mode 2 selects TCP; any other value throws
        // `IllegalArgumentException` to the thread's `run` method.
        int connectivityMode = PrinterSettingUtil.getConnectivityMode(this.activity);
        switch (connectivityMode) {
            case 1:
                zebraPrinterConnection = new BluetoothPrinterConnection(PrinterSettingUtil.getBluetoothAddress(this.activity));
                break;

            case 2:
                try {
                    String port = PrinterSettingUtil.getPort(this.activity);
                    // The stored port is text, so a non-numeric value makes `parseInt` throw. This
                    // is caught below.
                    zebraPrinterConnection = new TcpPrinterConnection(PrinterSettingUtil.getIp(this.activity), Integer.parseInt(port));
                } catch (NumberFormatException e) {
                    helper.showErrorDialogOnGuiThread("Port number is invalid");
                    // This return comes before the try block, so no loading dialog was shown and
                    // the finally block is not run.
                    return;
                }
                break;

            default:
                throw new IllegalArgumentException("Printer connectivity mode not found.");

        }

        try {
            helper.showLoadingDialog("Printing ...");
            zebraPrinterConnection.open();
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(zebraPrinterConnection);

            // A report is sent only when the status says ready; otherwise the user gets an error
            // dialog and nothing is written.
            if (printer.getCurrentStatus().isReadyToPrint) {
                printReport(printer, reportDetail);

            } else {
                helper.showErrorDialogOnGuiThread("Printer is not ready");
            }

            // Only reached when open, language detection and the status check all succeed.
            zebraPrinterConnection.close();

        } catch (ZebraPrinterConnectionException e) {

            helper.showErrorDialogOnGuiThread(e.getMessage());

        } catch (ZebraPrinterLanguageUnknownException e) {

            helper.showErrorDialogOnGuiThread(e.getMessage());

        } finally {

            // Runs after success and after either caught exception, so the loading dialog is
            // dismissed in each path that showed it.
            helper.dismissLoadingDialog();
        }

    }

    /**
     * Write failures are only logged here, so `doPerformTest` still closes the connection and
     * shows no error dialog.
     */
    private void printReport(ZebraPrinter printer, ReportDetail reportDetail) {
        try {

            byte[] configLabel = getConfigLabel(printer, reportDetail);
            zebraPrinterConnection.write(configLabel);
            // Pauses 1.5 seconds after the write, so `doPerformTest` closes the connection only
            // after that delay.
            Sleeper.sleep(1500);

        } catch (ZebraPrinterConnectionException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Builds the job as bytes in the printer's detected control language. ZPL printers get a fixed
     * not-supported label, CPCL printers get the full receipt, and any other language gets null.
     */
    private byte[] getConfigLabel(ZebraPrinter printer, ReportDetail reportDetail) {

        PrinterLanguage printerLanguage = printer.getPrinterControlLanguage();

        byte[] configLabel = null;
        if (printerLanguage == PrinterLanguage.ZPL) {
            configLabel = "^XA^FO17,16^GB379,371,8^FS^FT65,255^A0N,135,134^FDReport Not Supported on ZPL^FS^XZ".getBytes();
        } else if (printerLanguage == PrinterLanguage.CPCL) {

            ReportConfiguration reportConfiguration = reportDetail.getReportConfiguration();
            // Used as the chunk width when address strings are split over several printed lines.
            int maxChars = reportConfiguration.getMaxCharactersPerLine();

            int imageWidth = reportConfiguration.getDotsPerLine();
            int labelLineMargin =  reportConfiguration.getDefaultMargin();

            int headerFont = reportConfiguration.getHeaderFont();
            int headerFontSize = reportConfiguration.getHeaderFontSize();

            int specialDataFont = reportConfiguration.getSpecialFont();
            int specialDataFontSize = reportConfiguration.getSpecialFontSize();

            int dataFontSmall = reportConfiguration.getDetailFontSmall();
            int dataFontSmallSize = reportConfiguration.getDetailFontSmallSize();

            int dataFontMedium = reportConfiguration.getDetailFontMedium();
            int dataFontMediumSize = reportConfiguration.getDetailFontMediumSize();

            int dataFontLarge = reportConfiguration.getDetailFontLarge();
            int dataFontLargeSize = reportConfiguration.getDetailFontLargeSize();


            Date date = reportDetail.getDate();
            String companyName = reportDetail.getCompanyString();

            String dateString = reportDetail.getDateString();
            String timeString = reportDetail.getTimeString();
            String customerName = reportDetail.getCustomerName();
            String jobId = reportDetail.getJobId();
            String pickupString = reportDetail.getPickupString();
            String destination1 = reportDetail.getDest1String();
            String destination2 = reportDetail.getDest2String();
            String destination3 = reportDetail.getDest3String();
            String destination4 = reportDetail.getDest4String();
            String dist = reportDetail.getDistance();
            String distUnit = reportDetail.getDistanceUnit();

            String priceSymbol = reportDetail.getPriceSymbol();

            String waitTime = reportDetail.getWaitingTime();
            String waitingCost = reportDetail.getWaitingCost();
            String surcharge = reportDetail.getSurcharge();
            String extraCharges = reportDetail.getExtraAmount();

            String fare = reportDetail.getFarePrice();
            String totalFare = reportDetail.getTotalFarePrice();

            try
            {
                // An empty preformatted date or time falls back to formatting `date`. If that
                // throws `ParseException`, it is logged and the empty string is printed.
                if (TextUtils.isEmpty(dateString)) {
                    dateString = DateUtil.toStringFormattedDateTime(date, "dd-MM-yyyy");
                }

                if (TextUtils.isEmpty(timeString)) {
                    timeString = DateUtil.toStringFormattedDateTime(date, "hh:mm aa");
                }
            }
            catch (ParseException ex)
            {
                Log.e(TAG, ex.toString());
            }

            int x = 0;
            int y = 0;
            String text;
            StringBuilder formatString = new StringBuilder();
            formatString.append("!UTILITIES OLB ALERT “LOW BATTERY ALERT!” ALARM 40\r\n");
            formatString.append("ON-OUT-OF-PAPER WAIT 2\r\n");
            formatString.append("ON-FEED REPRINT\r\n");

            //Company name
            x = 0;
            y = 10;
            text = companyName;
            formatString.append("CENTER\r\n");
            // Arguments are passed as x, y, font, size, text but reordered into CPCL's `T font
            // size x y text` form. For example, x 0, y 10, font 4, size 0 and "ACME" give `T 4 0 0
            // 10 ACME`.
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,headerFont,headerFontSize,text));

            //Date
            x = labelLineMargin;
            y = 110;
            text = "Date: " + dateString;
            // CPCL justification stays in effect for the text commands that follow, so every
            // section sends its own LEFT, CENTER or RIGHT before its text.
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontMedium,dataFontMediumSize,text));

            //Time
            x = labelLineMargin;
            y = 110;
            text = "Time: " + timeString;
            formatString.append("RIGHT\r\n");
            // Same y as the date but right-justified, so date and time share one row at opposite
            // edges.
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontMedium,dataFontMediumSize,text));

            //Customer Name
            x = labelLineMargin;
            y = 170;
            text = "Customer Name:";
            formatString.append("LEFT\r\n");
            // The fixed label is spliced into the pattern itself, so it must contain no percent
            // sign. Only arguments 1 to 4 are used.
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontMedium,dataFontMediumSize));

            x = labelLineMargin;
            y = 170;
            text = customerName;
            formatString.append("RIGHT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontMedium,dataFontMediumSize,text));

            //JOB ID
            x = labelLineMargin;
            y = 200;
            text = "Job ID:";
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontMedium,dataFontMediumSize));

            x = labelLineMargin;
            y = 200;
            text = jobId;
            formatString.append("RIGHT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontMedium,dataFontMediumSize,text));

            //PickUp
            x = 0;
            y = 260;
            text = "PickUp";
            formatString.append("CENTER\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontLarge,dataFontLargeSize));

            x = 0;
            y = 290;
            text = "3";
            formatString.append(String.format("LINE 0 %2$d %1$d %2$d " + text +"\r\n", 220, y));

            x = labelLineMargin;
            y = 310;
            text = "* ";
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontSmall,dataFontSmallSize));


            // Each chunk goes 30 dots below the previous one, starting at y 310. With three chunks
            // the last sits at y 370 and the Drop Off heading goes to 410.
            String[] pickupList = trimStringToArray(pickupString, maxChars);
            for(int i=0; i < pickupList.length; i++){
                if(i > 0) {
                    y = y + 30;
                }
                x = 30;
                text = pickupList[i];
                formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontSmall,dataFontSmallSize,text));
            }

            //Destination 1 (Drop Off)
            x = 0;
            // From here on, y is relative to wherever the pickup lines ended, so longer addresses
            // push everything below them down.
            y = y+40;
            text = "Drop Off";
            formatString.append("CENTER\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontLarge,dataFontLargeSize));
            y= y+30;
            text = "3";
            formatString.append(String.format("LINE 0 %2$d %1$d %2$d " + text +"\r\n", 250, y));

            x = labelLineMargin;
            y = y +20;
            text = "* ";
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+ text +"\r\n",x,y,dataFontSmall,dataFontSmallSize));

            // Same chunking as pickup: the first chunk is on the bullet's row, and later chunks
            // step 30 dots down.
            String[] dropoffList = trimStringToArray(destination1, maxChars);

            for(int i=0; i < dropoffList.length; i++){
                if(i > 0) {
                    y = y + 30;
                }
                x = 30;
                text = dropoffList[i];
                formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,dataFontSmall,dataFontSmallSize,text));
            }

            //Destination 2 (Stop 1)
            if(!TextUtils.isEmpty(destination2)) {

                y = y + 40;
                x = labelLineMargin;
                text = "* ";
                formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontSmall, dataFontSmallSize));

                x = 30;
                String[] destination2List = trimStringToArray(destination2, maxChars);
                for(int i=0; i < destination2List.length; i++){
                    if(i > 0) {
                        y = y + 30;
                    }
                    text = destination2List[i];
                    formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontSmall, dataFontSmallSize, text));
                }
            }

            //Destination 3 (Stop 2)
            if(!TextUtils.isEmpty(destination3)) {

                y = y + 40;
                x = labelLineMargin;
                text = "* ";
                formatString.append(String.format("T %3$d %4$d 10 %2$d " + text + "\r\n", x, y, dataFontSmall, dataFontSmallSize));

                x = 30;
                String[] destination3List = trimStringToArray(destination3, maxChars);
                for(int i=0; i < destination3List.length; i++){
                    if(i > 0) {
                        y = y + 30;
                    }
                    text = destination3List[i];
                    formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontSmall, dataFontSmallSize, text));
                }
            }

            //Destination 4 (Stop 3)
            if(!TextUtils.isEmpty(destination4)) {

                y = y + 40;
                x = labelLineMargin;
                text = "* ";
                formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontSmall, dataFontSmallSize));
                // Stop 3 chunks start 20 dots past the margin, not at a fixed x.
                x = labelLineMargin + 20;

                String[] destination4List = trimStringToArray(destination4, maxChars);
                for(int i=0; i < destination4List.length; i++){
                    if(i > 0) {
                        y = y + 30;
                    }
                    text = destination4List[i];
                    formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontSmall, dataFontSmallSize, text));
                }

            }

            //Distance
            x = labelLineMargin;
            // Distance starts 60 dots below the last address line, and the label and value share
            // one row using LEFT then RIGHT.
            y = y+60;
            text = "Distance:";
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

            x = labelLineMargin;
            // Prints as, for example, `(km)   12.5`, with the unit in parentheses before the
            // value.
            text = "(" + distUnit + ")   " + dist;
            formatString.append("RIGHT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));


            //Fare
            x = labelLineMargin;
            y = y+30;
            text = "Fare:";
            formatString.append("LEFT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

            x = labelLineMargin;
            text = priceSymbol + " " + fare;
            formatString.append("RIGHT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));

            //Waiting Cost
            if(!TextUtils.isEmpty(waitingCost)){
                try {

                    // `parseDouble` runs before anything is appended, so a non-numeric cost adds
                    // no partial rows. A value equal to zero, such as "0" or "0.00", leaves out
                    // both waiting rows.
                    if (Double.parseDouble(waitingCost) != 0.00) {

                        x = labelLineMargin;
                        // The waiting time and waiting cost rows each advance y by 30, so this
                        // block adds 60 dots when shown.
                        y = y+30;
                        text = "Waiting Time:";
                        formatString.append("LEFT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

                        x = labelLineMargin;
                        text = waitTime;
                        formatString.append("RIGHT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));

                        x = labelLineMargin;
                        y = y+30;
                        text = "Waiting Cost:";
                        formatString.append("LEFT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

                        x = labelLineMargin;
                        text = priceSymbol + " " + waitingCost;
                        formatString.append("RIGHT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));
                    }

                } catch(Exception ex){
                    // if wait cost is not a number skip.
                }
            }

            //Surcharges Amount
            if(!TextUtils.isEmpty(surcharge)) {
                try {

                    // Same rule as waiting cost: the row appears only for a parseable non-zero
                    // amount, and y advances only in that case.
                    if (Double.parseDouble(surcharge) != 0.00) {
                        x = labelLineMargin;
                        y = y + 30;
                        text = "Surcharges:";
                        formatString.append("LEFT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

                        x = labelLineMargin;
                        text = priceSymbol + " " +  surcharge;
                        formatString.append("RIGHT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));
                    }
                } catch (Exception ex){
                    // if surcharge is not a number skip.
                }
            }

            //Extra Charges
            if(!TextUtils.isEmpty(extraCharges) || extraCharges != "0.00") {
                try {

                    // A null or empty amount reaches this parse and throws. The catch below then
                    // skips the row.
                    if (Double.parseDouble(extraCharges) != 0.00) {
                        x = labelLineMargin;
                        y = y + 30;
                        text = "Extra Charges:";
                        formatString.append("LEFT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d " + text + "\r\n", x, y, dataFontMedium, dataFontMediumSize));

                        x = labelLineMargin;
                        text = priceSymbol + " " + extraCharges;
                        formatString.append("RIGHT\r\n");
                        formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n", x, y, dataFontMedium, dataFontMediumSize, text));
                    }
                } catch (Exception ex) {
                    // if extra charge is not a number skip.
                }

            }
            //Total Fare
            x = 0;
            y = y + 30;
            text = "3";
            formatString.append("CENTER\r\n");
            formatString.append(String.format("LINE 0 %2$d %1$d %2$d " +text + "\r\n", imageWidth-labelLineMargin, y));

            x = labelLineMargin;
            y = y + 5;
            text = "Total Fare:";
            formatString.append("LEFT\r\n");
            // The total uses the special font on one row, label on the left and amount on the
            // right, 5 dots under the rule.
            formatString.append(String.format("T %3$d %4$d %1$d %2$d "+text+"\r\n",x,y,specialDataFont,specialDataFontSize));

            x = labelLineMargin;
            text = priceSymbol + " " + totalFare;
            formatString.append("RIGHT\r\n");
            formatString.append(String.format("T %3$d %4$d %1$d %2$d %5$s\r\n",x,y,specialDataFont,specialDataFontSize,text));


            //Powered by
            x = labelLineMargin;
            y = y + 110;

            formatString.append("CENTER\r\n");
            // CONCAT places the following font/size/offset text pieces side by side on one line at
            // x 75, until ENDCONCAT.
            formatString.append("CONCAT 75 "+y+"\r\n");
            formatString.append("0 2 0 Powered by: \r\n");
            formatString.append("5 0 0 CMS\r\n");

            formatString.append("ENDCONCAT\r\n");

            // Label height is the footer's y plus 20 dots, so it grows with the number of address
            // lines and charge rows.
            int totalHeight = y + 20;

            // Inserted at the front only now, because the CPCL header must carry the label height,
            // which is known only after layout. The header also sets 200 by 200 resolution and a
            // quantity of 1.
            formatString.insert(0, String.format("! 0 200 200 %d 1\r\n", totalHeight));

            formatString.append("BEEP 16\r\n");
            // FORM advances the paper to the next label and PRINT ends the command set and starts
            // printing.
            formatString.append("FORM\r\n");
            formatString.append("PRINT\r\n");

            configLabel = formatString.toString().getBytes();

        }

        return configLabel;
    }

    /**
     * Shortens `val` when it is longer than `len`. It cuts at the first space at or after `len -
     * 12`, or at `len - 3` if there is none, then appends "...". For len 20, "Airport Terminal Two
     * Gate Five" becomes "Airport Terminal...". The result can still be longer than `len`.
     */
    private String trimString(String val, int len){

        String formatString = val;

        if (formatString.length() > len) {

            int index = formatString.indexOf(' ', len-12);
            if(index == -1){
                index = len-3;
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(formatString.substring(0, index)).append("...");
            formatString = buffer.toString();
        }

        return formatString;

    }

    // Splits the string into consecutive chunks of at most len characters.
    private String[] trimStringToArray(String val, int len){

        String[] result;
        int chunkSize = len;

        // A null `val` throws `NullPointerException` here. A string no longer than `len`,
        // including an empty one, comes back as a single-element array.
        if (val.length() > len) {

            int partCnt = val.length() / chunkSize;
            // Rounds up. For a 25-character string and len 10, this gives 2 full parts plus 1, so
            // 3 parts: characters 0–9, 10–19 and 20–24.
            partCnt += (val.length() % chunkSize > 0) ? 1 : 0;

            result = new String[partCnt];

            int f = 0;
            int t = len;

            int i =0;
            while(f < val.length()){
                t = f + len;
                // Only the final chunk can run past the end, so it takes the rest of the string
                // instead of a full `len`-wide slice.
                if(t > val.length()) {
                    result[i] = val.substring(f);
                } else {
                    result[i] = val.substring(f, t);
                }
                f = t;
                i++;
            }


            } else {
            result = new String[]{
                    val
            };
        }

        return result;
    }
}
