/*
 * Stand-in for com.sumup.merchant.api.SumUpAPI of the SumUp merchant SDK (served only from the
 * vendor's own repository). The SDK's login and checkout screens talk to SumUp's backend and a
 * card reader; neither exists here. This stand-in keeps the merchant session and the transaction
 * ids already used, and hands each answer to the calling activity as an activity result (through
 * SumUpResultActivity), with the SDK's result codes. A checkout is never paid: it ends as a
 * failed transaction. Only a test may make it succeed, through approveCheckoutsForTests.
 */
package com.sumup.merchant.api;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import co.velrezo.cms_common.logcat.Log;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class SumUpAPI {

    private static final String TAG = "SumUpAPI";

    static final int RESULT_SUCCESSFUL = 1;
    static final int RESULT_TRANSACTION_FAILED = 2;
    static final int RESULT_INVALID_PARAM = 4;
    static final int RESULT_NOT_LOGGED_IN = 8;
    static final int RESULT_DUPLICATE_FOREIGN_TX_ID = 9;
    static final int RESULT_INVALID_AFFILIATE_KEY = 10;
    static final int RESULT_ALREADY_LOGGED_IN = 11;

    /**
     * Tests only: when true, a valid checkout is paid. Defaults to false (declined).
     */
    @VisibleForTesting
    public static boolean approveCheckoutsForTests = false;

    private static final Object LOCK = new Object();
    private static String sLoggedInAffiliateKey;
    private static final Set<String> sForeignTransactionIds = new HashSet<>();

    /**
     * Starts the merchant session for the affiliate key. The result code comes back to the
     * activity under requestCode: 1 logged in, 11 already logged in, 10 no affiliate key.
     */
    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        String affiliateKey = login.getAffiliateKey();
        int resultCode;
        synchronized (LOCK) {
            if (affiliateKey == null || affiliateKey.trim().isEmpty()) {
                resultCode = RESULT_INVALID_AFFILIATE_KEY;
            } else if (sLoggedInAffiliateKey != null) {
                resultCode = RESULT_ALREADY_LOGGED_IN;
            } else {
                sLoggedInAffiliateKey = affiliateKey;
                resultCode = RESULT_SUCCESSFUL;
            }
        }
        Log.i(TAG, "Login result " + resultCode);
        deliverResult(activity, requestCode, resultCode);
    }

    /**
     * The SDK wakes the card reader here. There is no reader to wake.
     */
    public static void prepareForCheckout() {
        Log.d(TAG, "prepareForCheckout: no card reader attached");
    }

    /**
     * Takes the payment. The result code comes back to the activity under requestCode: 8 not
     * logged in, 4 no positive amount or no currency, 9 transaction id already used, otherwise 2
     * (failed) - or 1 (paid) when a test approves checkouts.
     */
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        int resultCode;
        synchronized (LOCK) {
            BigDecimal total = payment.getTotal();
            String foreignTransactionId = payment.getForeignTransactionId();
            if (sLoggedInAffiliateKey == null) {
                resultCode = RESULT_NOT_LOGGED_IN;
            } else if (total == null || total.signum() <= 0 || payment.getCurrency() == null) {
                resultCode = RESULT_INVALID_PARAM;
            } else if (foreignTransactionId != null && !sForeignTransactionIds.add(foreignTransactionId)) {
                resultCode = RESULT_DUPLICATE_FOREIGN_TX_ID;
            } else {
                resultCode = approveCheckoutsForTests ? RESULT_SUCCESSFUL : RESULT_TRANSACTION_FAILED;
            }
        }
        Log.i(TAG, "Checkout " + payment + " result " + resultCode);
        deliverResult(activity, requestCode, resultCode);
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode) {
        Intent intent = new Intent(activity, SumUpResultActivity.class);
        intent.putExtra(SumUpResultActivity.EXTRA_RESULT_CODE, resultCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
