// Stand-in for the payment gateway's Checkout (com.razorpay, the Checkout SDK; a billing service not to
// be had here). It answers UNPAID: open() delivers onPaymentError(PAYMENT_CANCELED, "Payment failed: the
// payment gateway is not available") to the activity, posted on the main looper.
// Only tests may make it answer paid, through the hook `Checkout.gateway`: when set, open() hands it the
// options (plus "key", the key id, unless the options name one) and delivers onPaymentSuccess(id) when it
// returns a payment id, onPaymentError(PAYMENT_CANCELED, ..) when it returns null, and
// onPaymentError(NETWORK_ERROR, ..) when it throws. Nothing outside the tests may set `gateway`.
package com.razorpay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {

    private var keyId: String? = null

    fun setKeyID(keyId: String) {
        this.keyId = keyId
    }

    /**
     * Takes the payment described by [options]; [activity] must implement [PaymentResultListener],
     * which gets the result on the main looper.
     */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultListener
            ?: throw IllegalArgumentException("${activity.javaClass.name} must implement PaymentResultListener")
        val main = Handler(Looper.getMainLooper())

        val hook = gateway
        if (hook == null) {
            main.post { listener.onPaymentError(PAYMENT_CANCELED, GATEWAY_UNAVAILABLE) }
            return
        }

        val request = JSONObject(options.toString())
        val key = keyId
        if (key != null && !request.has("key")) request.put("key", key)

        val paymentId = try {
            hook(request)
        } catch (e: Exception) {
            main.post { listener.onPaymentError(NETWORK_ERROR, "Payment failed: ${e.message}") }
            return
        }
        main.post {
            if (paymentId != null) {
                listener.onPaymentSuccess(paymentId)
            } else {
                listener.onPaymentError(PAYMENT_CANCELED, PAYMENT_DECLINED)
            }
        }
    }

    companion object {
        /** Test hook only: answers a payment id (paid) or null (declined). Null: the gateway is unavailable. */
        @JvmStatic
        var gateway: ((JSONObject) -> String?)? = null

        const val PAYMENT_CANCELED = 0
        const val NETWORK_ERROR = 2

        private const val GATEWAY_UNAVAILABLE = "Payment failed: the payment gateway is not available"
        private const val PAYMENT_DECLINED = "Payment failed: the payment was declined"
    }
}
