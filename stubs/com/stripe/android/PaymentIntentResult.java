/*
 * Stand-in for com.stripe.android.PaymentIntentResult of the Stripe Android SDK (see Stripe.kt).
 * The outcome of authenticating a payment: the payment intent as it stands afterwards.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

import com.stripe.android.model.PaymentIntent;

public final class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(@NonNull PaymentIntent intent) {
        this.intent = intent;
    }

    @NonNull
    public PaymentIntent getIntent() {
        return intent;
    }
}
