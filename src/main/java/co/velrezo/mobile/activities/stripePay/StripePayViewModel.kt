/*
 * Runs a card payment screen. It reads the fare details from the launching Bundle, collects a card
 * by card.io scan or NFC, turns it into a Stripe PaymentMethod and sends its id to the server
 * through a bound NetworkService. Server replies arrive in CCState.Callback, which finishes the
 * payment, starts Stripe authentication or publishes an error. Authentication results come back
 * through onActivityResult and may re-send the PaymentIntent id. State reaches the Activity
 * through the LiveData fields, and one shared ProgressDialog stays open across these asynchronous
 * steps until a success, error or failure dismisses it.
 */
package co.velrezo.mobile.activities.stripePay

import android.app.Activity
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import co.velrezo.cms_common.logcat.Log
import co.velrezo.cms_common.util.UIHelper
import co.velrezo.mobile.AbstractSocketCallback
import co.velrezo.mobile.CMSPreferencesUtil
import co.velrezo.mobile.R
import co.velrezo.mobile.SocketOperationMessage
import co.velrezo.mobile.SocketOperations
import co.velrezo.mobile.activities.NfcActivity
import co.velrezo.mobile.activities.ThankYouActivity
import co.velrezo.mobile.data.Card
import co.velrezo.mobile.data.CreditCardInfo
import co.velrezo.mobile.data.PDASettings
import co.velrezo.mobile.services.NetworkService

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import org.json.JSONException

/**
 * Holds the Activity and Context directly, so it lives only as long as the screen that built it.
 */
class StripePayViewModel(val context: Context, val activity: Activity, val bundle: Bundle) : ViewModel() {

    /**
     * Request codes that onActivityResult routes on; any code not matched here, other than
     * EXTRA_CHARGE_RESULT, is handed to Stripe as a payment result.
     */
    private var SCAN_REQUEST_CODE = 2
    var NFC_SCAN_REQUEST_CODE = 3
    var THANK_YOU_SCENE = 4
    var EXTRA_CHARGE_RESULT = 5

    /**
     * Set from bindService's result and cleared only after a successful unbind; doUnbind does
     * nothing while it is false.
     */
    var isBinded = false
    private var creditCardInfo: CreditCardInfo? = null
    private var ccState: CCState? = null
    val TAG = "StripePayViewModel"
    /**
     * One dialog shared by every payment step, created lazily in initPayProcess and dismissed by
     * whichever callback ends the attempt; the callbacks use progress!!, so they rely on
     * initPayProcess having run first.
     */
    var progress: ProgressDialog? = null

    var totalMiles = ""
    var surcharge = ""
    var totalWaitingCost = ""
    var totalWaitingTime = ""
    var customerEmail = ""
    private var jobId: Int? = null
    /**
     * Numeric copy of the total, and the value creditCardPayment sends as TotalFare.
     */
    var costDouble = 0.0

    /**
     * pay() sets payEvent true, and initPayProcess sets it back to false; success is posted when
     * the thank-you screen returns.
     */
    private val _payEvent = MutableLiveData<Boolean>()
    private val _success = MutableLiveData<Boolean>()
    private val _totalCostStr = MutableLiveData<String>()
    private val _card = MutableLiveData<Card>()
    private val _error = MutableLiveData<String>()
    private val _extra = MutableLiveData<String>()
    val payEvent: LiveData<Boolean> = _payEvent
    val success: LiveData<Boolean> = _success
    val totalCostStr: LiveData<String> = _totalCostStr
    val card: LiveData<Card> = _card
    val error: LiveData<String> = _error
    val extra: LiveData<String> = _extra

    val stripe: Stripe

    init {
        // The Stripe client uses the publishable key stored in preferences.
        val pref = CMSPreferencesUtil.getInstance(activity)
        val publishableKey = pref.getKeyPaymentClientKey()
        stripe = Stripe(context, publishableKey)

        // Each of these string keys must be in the Bundle, since a missing one throws at the !!.
        totalMiles = bundle.getString("MILES")!!
        surcharge = bundle.getString("SURCHARGE")!!
        totalWaitingCost = bundle.getString("WAITING_COST")!!
        customerEmail = bundle.getString("CUSTOMER_EMAIL")!!
        val waitingTime = bundle.getLong("WAITING_TIME")
        // getInt yields 0 when JOB_ID is absent, so jobId is never null after init.
        jobId = bundle.getInt("JOB_ID")

        // Waiting time arrives in milliseconds and is shown as m:ss: 125000 ms gives 125 s, so 2
        // min 5 sec, padded to "2:05".
        val waitingSeconds = (waitingTime / 1000).toInt()
        val min =  waitingSeconds / 60
        val sec = waitingSeconds % 60
        totalWaitingTime = if (sec < 10) "$min:0$sec" else "$min:$sec"
        _totalCostStr.value = bundle.getString("TOTAL_COST")!!
        // TOTAL_COST must parse as a Double, or construction throws NumberFormatException.
        costDouble = bundle.getString("TOTAL_COST")!!.toDouble()

        if (ccState == null) {
            // The cast requires the hosting Activity to be a StripePayActivityKt.
            ccState = CCState(SocketOperations.CreditCardPayment, activity as StripePayActivityKt)
        }
    }

    /**
     * show() runs before the content view is set. A BadTokenException from a closed window is
     * swallowed, so the dialog is still configured and returned. The transparent background leaves
     * only the progress_dialog layout visible.
     */
    private fun createProgressDialog(context: Context): ProgressDialog {
        val progressDialog = ProgressDialog(context)
        try {
            progressDialog.show()
        } catch (ignored: WindowManager.BadTokenException) {
        }
        progressDialog.setCancelable(false)
        progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.setContentView(R.layout.progress_dialog)
        return progressDialog
    }


    fun pay() {
        _payEvent.value = true
    }

    /**
     * The new total must parse as a Double. It is charged from the next payment method given.
     */
    fun totalCostUpdated(totalCost: String) {
        _totalCostStr.value = totalCost
        costDouble = totalCost.toDouble()
    }

    fun scan() {
        val scanIntent = Intent(activity, CardIOActivity::class.java)

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        activity.startActivityForResult(scanIntent, SCAN_REQUEST_CODE)
    }

    fun nfcScan() {
        val scanIntent = Intent(activity, NfcActivity::class.java)
        activity.startActivity(scanIntent)
    }

    /**
     * Payment method creation is asynchronous. On success its id goes to creditCardPayment with an
     * empty intent id, which marks a fresh attempt. On failure the dialog is closed and Stripe's
     * message is shown.
     */
    fun initPayProcess(params: PaymentMethodCreateParams) {
        if (progress == null) {
            progress = createProgressDialog(activity)
            progress!!.show()
        } else {
            progress!!.show()
        }

        stripe.createPaymentMethod(
            params,
            callback = object : ApiResultCallback<PaymentMethod> {
                override fun onSuccess(result: PaymentMethod) {
                    creditCardPayment(result.id.toString(), "", jobId!!)
                }

                override fun onError(e: Exception) {
                    Log.e("tag", "exp " + e.printStackTrace())
                    progress!!.dismiss()
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        )
        // This runs as soon as the request is queued, not from its callback, so payEvent is false
        // while Stripe is still working.
        _payEvent.value = false

    }

    /**
     * Routes results by request code. Card.io and NFC results fill a Card for the card LiveData,
     * and the thank-you screen's return marks success. EXTRA_CHARGE_RESULT is ignored, and every
     * other code goes to Stripe as an authentication result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == SCAN_REQUEST_CODE) {
            val card = Card()
            // A cancelled scan returns without the scan-result extra and lands in the toast
            // branch.
            if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                val scanResult = intent.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT)!!

                card.number = scanResult.formattedCardNumber
                // Expiry is copied only when card.io reports it valid, so otherwise the Card keeps
                // its own values.
                if (scanResult.isExpiryValid) {
                    card.expMonth = scanResult.expiryMonth.toString()
                    card.expYear = scanResult.expiryYear.toString()
                }
                if (scanResult.cvv != null) {
                    card.cvc = scanResult.cvv
                }
                if (scanResult.postalCode != null) {
                    card.postalCode = scanResult.postalCode
                }
                _card.value = card
            } else {
                Toast.makeText(activity, "Scan was canceled.", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == NFC_SCAN_REQUEST_CODE) {
            if (intent != null) {
                val card = Card()
                // Missing NFC extras become empty strings rather than null.
                card.number = intent.getStringExtra("CARD_NUMBER") ?: ""
                card.expMonth = intent.getStringExtra("CARD_EXPIRY_MONTH") ?: ""
                card.expYear = intent.getStringExtra("CARD_EXPIRY_YEAR") ?: ""
                _card.value = card
            }
        } else if (requestCode == THANK_YOU_SCENE) {
            _success.postValue(true)
        } else if (requestCode != EXTRA_CHARGE_RESULT) {
            // This is the return path for the stripe.authenticatePayment call started in
            // CCState.Callback, and its outcome decides whether the thank-you screen opens.
            stripe.onPaymentResult(requestCode, intent, object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    val paymentIntent = result.intent
                    val status = paymentIntent.status
                    when (status) {
                        StripeIntent.Status.Succeeded -> {
                            progress!!.dismiss()
                            val mIntent = Intent(activity, ThankYouActivity::class.java)
                            activity.startActivityForResult(mIntent, THANK_YOU_SCENE)
                        }
                        StripeIntent.Status.RequiresPaymentMethod -> {
                            Toast.makeText(context, "Payment Failed - Method Required", Toast.LENGTH_SHORT).show()
                            progress!!.dismiss()
                        }
                        // A PaymentIntent that needs confirmation goes back to the server by id.
                        // The non-empty intent id selects the branch of creditCardPayment that
                        // swaps in the intent.
                        StripeIntent.Status.RequiresConfirmation -> {
                            Log.e("tag", "Re-confirming PaymentIntent after handling a required action")
                            creditCardPayment(" ", paymentIntent.id!!, jobId!!)
                        }
                        else -> {
                            Toast.makeText(context, "Status: $status", Toast.LENGTH_SHORT).show()
                            progress!!.dismiss()
                        }
                    }
                }

                override fun onError(e: Exception) {
                    Toast.makeText(context, "error: "+e.localizedMessage, Toast.LENGTH_SHORT).show()
                    progress!!.dismiss()

                }

            })
        }
    }

    /**
     * Receives the server's socket replies for the CreditCardPayment operation. It is also the
     * ServiceConnection passed to bindService and unbindService.
     */
    inner class CCState(so: SocketOperations?, var activity: StripePayActivityKt?) :
        AbstractSocketCallback(so, activity, true) {
        private val TAG = "StripePayViewModel"

        /**
         * Replaces the Activity used to start authentication and the thank-you screen.
         */
        fun attach(activity: StripePayActivityKt?) {
            this.activity = activity

        }

        override fun onServiceConnected(className: ComponentName, rawBinder: IBinder) {
            super.onServiceConnected(className, rawBinder)
        }

        /**
         * The reply carries Success, Status, ClientSecret and Error fields; only CreditCardPayment
         * replies are handled.
         */
        override fun Callback(socketMessage: SocketOperationMessage, so: SocketOperations) {
            val jsonObject = socketMessage.jsonObject
            var strError = ""

            when (so) {
                SocketOperations.CreditCardPayment -> try {
                    if (jsonObject.getBoolean("Success")) {
                        if (jsonObject.getString("Status") == "requires_action") {
                            // requires_action leaves the dialog open. Stripe's authentication
                            // screen then returns through onActivityResult, which dismisses it.
                            stripe.authenticatePayment(activity!!, jsonObject.getString("ClientSecret"))
                        } else if (jsonObject.getString("Status") == "succeeded") {
                            progress!!.dismiss()
                            val mIntent = Intent(activity, ThankYouActivity::class.java)
                            activity!!.startActivityForResult(mIntent, THANK_YOU_SCENE)
                            return
                        } else if (jsonObject.getString("Status") == "requires_payment_method" ||
                            jsonObject.getString("Status") == "requires_source") {
                            strError = "Your card was denied, please provide a new payment method"
                            progress!!.dismiss()
                        } else {
                            strError  = "Something went wrong"
                            progress!!.dismiss()

                        }
                    } else {
                        strError = jsonObject.getString("Error")
                        progress!!.dismiss()
                    }
                    // Only non-empty messages are posted, and postValue lets this run off the main
                    // thread.
                    if (strError.length > 0) {
                        _error.postValue(strError)
                    }
                } catch (ex: JSONException) {
                    // A malformed reply closes the dialog but posts no error.
                    Log.e(TAG, "JSON Error : " + ex.message)
                    progress!!.dismiss()
                }
                else -> Log.d(TAG, "Not implemented Socket Operation : $so")
            }
        }


    }

    /**
     * creditCardInfo is built once and reused for every later call, so the email is fixed at the
     * first call. A later call with a non-empty paymentIntentId swaps in the intent id and blanks
     * the method id to " "; one with a new payment method (a card given after a decline) sends that
     * method with an empty intent id and the total as it now stands, as the first call did.
     */
    fun creditCardPayment(paymentMethodId: String, paymentIntentId: String, jobId: Int) {

        if (creditCardInfo == null) {
            creditCardInfo = CreditCardInfo()
            creditCardInfo!!.JobId = jobId
            creditCardInfo!!.PaymentIntentId = paymentIntentId
            creditCardInfo!!.PaymentMethodId = paymentMethodId
            // Country comes from PDASettings, and both names are sent as single spaces.
            creditCardInfo!!.Country = PDASettings.getMsCompanyCountry()
            creditCardInfo!!.TotalFare = costDouble
            creditCardInfo!!.FirstName = " "
            creditCardInfo!!.LastName = " "
            creditCardInfo!!.CustomerEmail = customerEmail
        } else {
            if (paymentIntentId.length > 0) {
                creditCardInfo!!.PaymentMethodId = " "
                creditCardInfo!!.PaymentIntentId = paymentIntentId
            } else {
                creditCardInfo!!.PaymentMethodId = paymentMethodId
                creditCardInfo!!.PaymentIntentId = paymentIntentId
                creditCardInfo!!.TotalFare = costDouble
            }
        }

        // The binder call runs on its own thread and UI work is posted back with runOnUiThread.
        // ret stays false if the call throws or returns false, and either case closes the
        // progress dialog and shows the connection toast.
        val runnable = Runnable {
            activity.runOnUiThread {
            }
            var ret = false
            try {
                // The binder comes from the connection made in doBind.
                ret = ccState!!.getServiceBinder().CreditCardPayment(creditCardInfo)
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            } finally {
                if (!ret) {
                    activity.runOnUiThread {
                        progress?.dismiss()
                        UIHelper.showToast(
                            activity,
                            activity.getString(R.string.Unable_to_connect_server),
                            Toast.LENGTH_LONG
                        )

                    }
                }
            }
        }
        val thread = Thread(runnable, "creditCardPayment")
        thread.start()
    }


    fun doBind() {
        // ccState serves as the ServiceConnection, and BIND_AUTO_CREATE starts NetworkService if
        // it is not already running.
        isBinded = activity.bindService(
            Intent(activity.applicationContext, NetworkService::class.java),
            ccState!!, Context.BIND_AUTO_CREATE
        )
        Log.v(TAG, "Service bind result = $isBinded")
    }

    fun doUnbind() {
        if (isBinded) {
            try {
                // The socket callback is removed before unbinding. Any failure is logged and
                // reported to Crashlytics, and isBinded then stays true.
                ccState!!.unregisterCallback()
                activity.unbindService(ccState!!)
                isBinded = false
                Log.v(TAG, "Service unbind result = $isBinded")
            } catch (e: Exception) {
                Log.e(TAG, "doUnbind()", e)
                FirebaseCrashlytics.getInstance().apply {
                    log(e.localizedMessage ?: "doUnbind")
                    recordException(e)
                }
            }
        }
    }

    override fun onCleared() {
        // Closes the socket callback when the ViewModel is discarded.
        ccState?.close()
        super.onCleared()
    }

}
