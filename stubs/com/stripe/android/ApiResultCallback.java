/*
 * Stand-in for com.stripe.android.ApiResultCallback of the Stripe Android SDK (an AAR, and a
 * payment service this build must not reach). The answer of an asynchronous Stripe call.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface ApiResultCallback<ResultType> {

    void onSuccess(@NonNull ResultType result);

    void onError(@NonNull Exception e);
}
