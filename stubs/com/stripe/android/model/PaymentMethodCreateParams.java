/*
 * Stand-in for com.stripe.android.model.PaymentMethodCreateParams of the Stripe Android SDK (see
 * Stripe.kt): the card details a payment method is created from, as CardInputWidget collects
 * them.
 */
package com.stripe.android.model;

import androidx.annotation.NonNull;

public final class PaymentMethodCreateParams {

    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvc;

    /**
     * number holds digits only; expiryYear has four digits.
     */
    public PaymentMethodCreateParams(@NonNull String number, int expiryMonth, int expiryYear, @NonNull String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    /**
     * The card as it may be written to a log: last four digits and expiry only.
     */
    @NonNull
    @Override
    public String toString() {
        String last4 = number.length() > 4 ? number.substring(number.length() - 4) : number;
        return "card ending " + last4 + ", expires " + expiryMonth + "/" + expiryYear;
    }
}
