/*
 * Stand-in for com.stripe.android.model.PaymentIntent of the Stripe Android SDK (see Stripe.kt):
 * the payment the server created, by its id, and its status.
 */
package com.stripe.android.model;

import androidx.annotation.Nullable;

public final class PaymentIntent implements StripeIntent {

    private final String id;
    private final Status status;

    public PaymentIntent(@Nullable String id, @Nullable Status status) {
        this.id = id;
        this.status = status;
    }

    @Nullable
    @Override
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public Status getStatus() {
        return status;
    }
}
