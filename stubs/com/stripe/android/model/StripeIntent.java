/*
 * Stand-in for com.stripe.android.model.StripeIntent of the Stripe Android SDK (see Stripe.kt):
 * an intent to take a payment, and the states it can be in that the app tells apart.
 */
package com.stripe.android.model;

import androidx.annotation.Nullable;

public interface StripeIntent {

    @Nullable
    String getId();

    @Nullable
    Status getStatus();

    enum Status {
        /** Declined: the customer must give another payment method. */
        RequiresPaymentMethod,
        /** Authenticated: the server must confirm it again. */
        RequiresConfirmation,
        /** Paid. */
        Succeeded
    }
}
