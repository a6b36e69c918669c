package co.velrezo.mobile.activities.stripePay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import co.velrezo.cms_common.logcat.Log
import co.velrezo.mobile.R
import co.velrezo.mobile.data.Card
import co.velrezo.mobile.data.ClientData
import co.velrezo.mobile.databinding.ActivityStripePayKtBinding

/**
 * Card payment through Stripe. The fare comes in the "BUNDLE" extra and is shown through the
 * data-binding layout; StripePayViewModel runs the payment. The screen answers RESULT_OK once the
 * payment has gone through and the thank-you screen has closed.
 */
class StripePayActivityKt : AppCompatActivity() {

    private val TAG = "StripePayActivityKt"

    private lateinit var binding: ActivityStripePayKtBinding
    private lateinit var vm: StripePayViewModel

    /**
     * StripePayViewModel.nfcScan starts NfcActivity without waiting for a result, so the card it
     * reads arrives as its broadcast. It is handed to the view model like an NFC result.
     */
    private val nfcCardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            vm.onActivityResult(vm.NFC_SCAN_REQUEST_CODE, RESULT_OK, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        setWindows()
        binding = DataBindingUtil.setContentView<ActivityStripePayKtBinding>(this, R.layout.activity_stripe_pay_kt)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_gradent_actionbar))
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_logo))

        // The view model is made after super.onCreate: its socket callback inflates a view into
        // this activity.
        val bundle = intent.getBundleExtra("BUNDLE")!!
        vm = ViewModelProvider(this, StripePayViewModelFactory(this, this, bundle)).get(StripePayViewModel::class.java)
        binding.stripePayViewModel = vm
        // Without a lifecycle owner the binding does not follow the total's LiveData.
        binding.setLifecycleOwner(this)

        binding.txtErrorMsg.visibility = View.GONE
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            binding.imgNfc.visibility = View.GONE
        }
        // The whole total is charged here, so there is no paid/unpaid split as on the fare screen.
        binding.paidFareLayout.visibility = View.GONE
        binding.unpaidFareLayout.visibility = View.GONE
        val job = if (ClientData.getCurrentJobsCount() > 0) ClientData.getCurrentJob() else null
        showExtraCharges(if (job != null && job.get_extraCharges() > 0) String.format("%.2f", job.get_extraCharges()) else "")

        observeViewModel()

        val filter = IntentFilter("com.cms.mobile.nfc.broadcast")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nfcCardReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(nfcCardReceiver, filter)
        }
        vm.doBind()
    }

    private fun setWindows() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    private fun observeViewModel() {
        // Pay was pressed: the card goes to Stripe once the widget holds a complete, valid card.
        vm.payEvent.observe(this) { pay ->
            if (pay == true) {
                val params = binding.cardInputWidget.paymentMethodCreateParams
                if (params == null) {
                    showError(getString(R.string.Invalid_Card_Details))
                } else {
                    binding.txtErrorMsg.visibility = View.GONE
                    vm.initPayProcess(params)
                }
            }
        }
        vm.card.observe(this) { card -> showCard(card) }
        vm.error.observe(this) { message -> showError(message) }
        vm.extra.observe(this) { extra -> showExtraCharges(extra) }
        // Paid, and the thank-you screen has closed.
        vm.success.observe(this) { success ->
            if (success == true) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * A scanned or NFC-read card fills the widget. Parts the card did not give are left as they
     * are.
     */
    private fun showCard(card: Card) {
        binding.cardInputWidget.setCardNumber(card.number)
        val month = card.expMonth.toIntOrNull()
        val year = card.expYear.toIntOrNull()
        if (month != null && year != null) {
            binding.cardInputWidget.setExpiryDate(month, year)
        }
        if (card.cvc.isNotEmpty()) {
            binding.cardInputWidget.setCvcCode(card.cvc)
        }
    }

    private fun showError(message: String?) {
        binding.txtErrorMsg.text = message
        binding.txtErrorMsg.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun showExtraCharges(extraCharges: String?) {
        if (extraCharges.isNullOrEmpty()) {
            binding.extraChargesLayout.visibility = View.GONE
        } else {
            binding.tvExtraCharges.text = extraCharges
            binding.extraChargesLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Card scan, NFC, thank-you and Stripe authentication results are all the view model's.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        vm.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        Log.v(TAG, "onDestroy()")
        unregisterReceiver(nfcCardReceiver)
        vm.doUnbind()
        super.onDestroy()
    }
}
