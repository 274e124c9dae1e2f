package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The end of every checkout: book order ("place_order"), subscription and donation. It opens the
 * payment gateway at once for the amount in "orderAmount" (place_order) or "price" (the others).
 * Only after the gateway says paid is the purchase recorded on the server (custom/paymentSuccess,
 * with every String extra the caller sent); a failed or cancelled payment records nothing and
 * returns the user to the previous screen with the cart kept.
 */
class PaymentActivity : AppCompatActivity(), PaymentResultListener {

    companion object {
        /** Gateway key id. A placeholder: the live key belongs to the organisation's account. */
        private const val GATEWAY_KEY_ID = "rzp_test_udbodhan"
    }

    private val loadingDialog by lazy { LoadingDialog(this) }
    private var type = ""
    private var amount = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        type = intent.getStringExtra("type").orEmpty()
        // "499" and "499.0" both parse; free text or nothing to pay cannot be paid.
        val amountText = intent.getStringExtra(if (type == "place_order") "orderAmount" else "price")
        val parsed = amountText?.trim()?.toDoubleOrNull()
        if (parsed == null || parsed <= 0.0) {
            toast(this, "Invalid amount")
            finish()
            return
        }
        amount = parsed

        findViewById<TextView>(R.id.tvTitle).text = titleFor(type)
        findViewById<TextView>(R.id.tvAmount).text = "₹ " + formatAmount(amount)
        setStatus("Opening secure payment…")
        startCheckout()
    }

    private fun startCheckout() {
        val checkout = Checkout()
        checkout.setKeyID(GATEWAY_KEY_ID)

        val options = JSONObject()
        options.put("name", "Udbodhan")
        options.put("description", type)
        options.put("currency", "INR")
        // The gateway takes the amount in paise.
        options.put("amount", (amount * 100).roundToInt())
        val prefill = JSONObject()
        prefill.put("email", intent.getStringExtra("email").orEmpty())
        prefill.put("contact", intent.getStringExtra("phone").orEmpty())
        options.put("prefill", prefill)

        checkout.open(this, options)
    }

    /**
     * Nothing is recorded and the cart is kept; the user is back on the screen they came from.
     */
    override fun onPaymentError(code: Int, response: String?) {
        // The gateway's own message may already say so; it is not repeated.
        val message = response.orEmpty()
        toast(this, if (message.startsWith("Payment failed")) message else "Payment failed: $message")
        finish()
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        setStatus("Payment received. Confirming…")
        recordPayment(razorpayPaymentID.orEmpty())
    }

    /**
     * POSTs the caller's String extras plus token, user_id, type, payment_id and amount. Status 1
     * ends the purchase (the cart is emptied for a book order) and opens the dashboard; status 0
     * or an error shows the message and closes this screen.
     */
    private fun recordPayment(paymentId: String) {
        val params = HashMap<String, String>()
        val extras = intent.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                val value = extras.getString(key)
                if (value != null) params[key] = value
            }
        }
        val sessionManager = SessionManager(this)
        params["token"] = sessionManager.getKeyToken().orEmpty()
        params["user_id"] = sessionManager.getKeyUserId().orEmpty()
        params["type"] = type
        params["payment_id"] = paymentId
        params["amount"] = formatAmount(amount)

        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/paymentSuccess"
        val request = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            loadingDialog.hideDialog()
            try {
                val json = JSONObject(response)
                if (json.optInt("status") == 1) {
                    onRecorded(json.optString("result").ifEmpty { "Payment successful!" })
                } else {
                    toast(this, json.optString("result").ifEmpty { "Unable to record the payment!" })
                    finish()
                }
            } catch (e: JSONException) {
                toast(this, "Payment $paymentId received, but it could not be confirmed!")
                finish()
            }
        }, Response.ErrorListener { error ->
            loadingDialog.hideDialog()
            toast(this, "Payment $paymentId received, but it could not be recorded: $error")
            finish()
        }) {
            override fun getParams(): Map<String, String> {
                return params
            }
        }

        request.tag = "PaymentSuccess"
        // 30 s and no retry: a repeated POST could record the same purchase twice.
        request.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    private fun onRecorded(message: String) {
        if (type == "place_order") {
            // The ordered books are bought, so the local cart starts empty again.
            SessionManager(this).saveArrayList(arrayListOf())
        }
        toast(this, message)
        val dashboard = Intent(this, DashboardActivity::class.java)
        dashboard.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(dashboard)
        finish()
    }

    private fun setStatus(text: String) {
        findViewById<TextView>(R.id.tvStatus).text = text
    }

    private fun titleFor(type: String): String {
        return when (type) {
            "place_order" -> "Book Order"
            "subscription" -> "Patrika Subscription"
            "donation" -> "Donation"
            else -> "Payment"
        }
    }

    /**
     * Two decimals with a dot whatever the device locale, e.g. 499.0 -> "499.00".
     */
    private fun formatAmount(value: Double): String {
        return String.format(Locale.US, "%.2f", value)
    }
}
