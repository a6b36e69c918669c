/*
 * Stand-in for com.stripe.android.Stripe of the Stripe Android SDK (an AAR, and a payment service
 * this build must not reach). Kotlin, because the app calls createPaymentMethod with a named
 * argument. Nothing leaves the device: a payment method is registered locally under a new id,
 * and authenticating a payment always ends declined (the intent requires another payment
 * method). Only a test may make it succeed, through approvePaymentsForTests.
 */
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.annotation.VisibleForTesting

import co.velrezo.cms_common.logcat.Log

import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

import java.util.UUID

class Stripe(context: Context, private val publishableKey: String) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registers the card as a payment method of the account the publishable key names. The answer
     * comes on the main thread: the method with its new id, or an error when there is no key.
     */
    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        mainHandler.post {
            if (publishableKey.isBlank()) {
                callback.onError(IllegalArgumentException("Invalid publishable key: no key to create a payment method with."))
            } else {
                val paymentMethod = PaymentMethod("pm_" + UUID.randomUUID().toString().replace("-", ""))
                Log.i(TAG, "Created payment method ${paymentMethod.id} for $paymentMethodCreateParams")
                callback.onSuccess(paymentMethod)
            }
        }
    }

    /**
     * Opens the authentication of the payment the client secret names. The outcome comes back to
     * the activity's onActivityResult, for onPaymentResult.
     */
    fun authenticatePayment(activity: Activity, clientSecret: String) {
        val intent = Intent(activity, PaymentAuthActivity::class.java)
            .putExtra(PaymentAuthActivity.EXTRA_CLIENT_SECRET, clientSecret)
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE)
    }

    /**
     * Reads an authentication result. False when the result is not one (another request code, no
     * data); otherwise the payment intent, by the id its client secret carries, goes to the
     * callback on the main thread - declined, unless a test approves payments.
     */
    fun onPaymentResult(
        requestCode: Int,
        data: Intent?,
        callback: ApiResultCallback<PaymentIntentResult>
    ): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false
        }
        val clientSecret = data.getStringExtra(PaymentAuthActivity.EXTRA_CLIENT_SECRET) ?: return false
        val status = if (approvePaymentsForTests) {
            StripeIntent.Status.Succeeded
        } else {
            StripeIntent.Status.RequiresPaymentMethod
        }
        val paymentIntent = PaymentIntent(clientSecret.substringBefore("_secret_"), status)
        Log.i(TAG, "Payment ${paymentIntent.id} authenticated: $status")
        mainHandler.post { callback.onSuccess(PaymentIntentResult(paymentIntent)) }
        return true
    }

    companion object {
        private const val TAG = "Stripe"
        private const val PAYMENT_REQUEST_CODE = 50000

        /**
         * Tests only: when true, an authenticated payment succeeds. Defaults to false (declined).
         */
        @JvmStatic
        @VisibleForTesting
        var approvePaymentsForTests = false
    }
}
