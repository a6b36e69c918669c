/*
 * Lets a ViewModelProvider build StripePayViewModel with a context, activity and bundle, which the
 * default no-argument creation cannot pass in.
 */
package co.velrezo.mobile.activities.stripePay

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StripePayViewModelFactory(
    private val context: Context,
    val activity: Activity,
    val bundle: Bundle
) :
ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also matches when a supertype of StripePayViewModel is requested; any other class
        // falls through to the exception.
        if (modelClass.isAssignableFrom(StripePayViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StripePayViewModel(context, activity, bundle) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
