/*
 * Stand-in for com.stripe.android.model.PaymentMethod of the Stripe Android SDK (see Stripe.kt):
 * a card registered for payment, known to the server by its id.
 */
package com.stripe.android.model;

import androidx.annotation.Nullable;

public final class PaymentMethod {

    private final String id;

    public PaymentMethod(@Nullable String id) {
        this.id = id;
    }

    @Nullable
    public String getId() {
        return id;
    }
}
