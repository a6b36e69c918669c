/*
 * Part of the stand-in for the Stripe Android SDK (see Stripe.kt). The SDK authenticates a
 * payment (3-D Secure) in its own screen, which answers the calling activity with an activity
 * result. There is no card issuer to ask here: this screen shows nothing and hands the payment's
 * client secret back to the caller, where Stripe.onPaymentResult reads the outcome.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentAuthActivity extends Activity {

    static final String EXTRA_CLIENT_SECRET = "com.stripe.android.CLIENT_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_CLIENT_SECRET, getIntent().getStringExtra(EXTRA_CLIENT_SECRET));
        setResult(RESULT_OK, data);
        finish();
    }
}
