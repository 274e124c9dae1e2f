// Stand-in for the payment gateway's PaymentResultListener (com.razorpay, the Checkout SDK; a billing
// service not to be had here): the activity that opens Checkout implements it and gets the result.
package com.razorpay

interface PaymentResultListener {

    /** The payment went through; [razorpayPaymentID] is the gateway's id for it. */
    fun onPaymentSuccess(razorpayPaymentID: String?)

    /** The payment did not go through; [code] is one of Checkout's codes. */
    fun onPaymentError(code: Int, response: String?)
}
