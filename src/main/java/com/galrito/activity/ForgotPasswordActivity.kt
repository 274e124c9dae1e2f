/*
 * Requests a password reset for an email address and reports the server's answer. The submit
 * handler first checks that the address is not empty and matches Patterns.EMAIL_ADDRESS, then
 * calls forgotPassword only if the network was available when the screen opened. forgotPassword
 * posts the address through the shared Volley queue. On success, a non-cancelable dialog sends the
 * user to the login screen. Any refusal, malformed reply or transport error is shown as a snackbar
 * instead. A text watcher colours the input border as the user types.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.TextUtils
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import cn.pedant.SweetAlert.SweetAlertDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.login_mvp.LoginActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import kotlinx.android.synthetic.main.activity_forgot_password.*
import org.json.JSONException
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    lateinit var loadingDialog: LoadingDialog
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Read once in onCreate; the submit handler never checks connectivity again.
     */
    private var network: Boolean? = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        loadingDialog = LoadingDialog(this)

        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        submit.setOnClickListener {
            val etEmailText = etEmail.text.toString().trim()
            if (etEmailText.isEmpty()) {
                emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                etEmail.error = "Please enter email id"
                etEmail.requestFocus()
            } else if (!isValidEmail(etEmailText)) {
                emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                etEmail.error = "Please enter valid email id"
                etEmail.requestFocus()
            } else {
                if (network!!) {
                    forgotPassword()
                } else {
                    snackbar(submit, getString(R.string.network_error))
                }
            }

        }

        linearLayout.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The border only reflects length and is not a validity check: "ab" stays red and
                // "abc" turns green even though neither is a valid address.
                if (s.toString().length >= 3) {
                    emailLayout.setBackgroundResource(R.drawable.rectangle_green)
                } else {
                    emailLayout.setBackgroundResource(R.drawable.rectangle_red)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })


    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }


    private fun forgotPassword() {
        loadingDialog.showDialog()
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        val stringRequest = object : StringRequest(Request.Method.POST, Constants.ROOT_URL + "custom/customerForgotPassword",
            Response.Listener<String> { response ->
                loadingDialog.hideDialog()

                try {
                    val obj = JSONObject(response)
                    // getString throws JSONException when status is missing, which sends control
                    // to the catch below instead of the else branch.
                    if (obj.getString("status") == "1") {

                        val pDialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                        // The dialog cannot be dismissed by back or outside taps, so the confirm
                        // button is the only way out.
                        pDialog.setCancelable (false)
                        pDialog.setContentText("Your new password has been sent to registered email.")
                        pDialog.setConfirmText("DONE")

                        pDialog.setConfirmClickListener { sDialog ->
                            sDialog.dismissWithAnimation()
                            startActivity(Intent(this, LoginActivity::class.java))
                            overridePendingTransition(R.anim.right_in, R.anim.left_out)
                            // Closes this activity and those beneath it in the task, leaving the
                            // login screen just started above them.
                            finishAffinity()
                        }
                        pDialog.show()

                    } else {
                        // A refusal without a message field also throws here and falls through to
                        // the generic error snackbar.
                        snackbar(submit, obj.getString("message"))
                    }
                } catch (e: JSONException) {
                    // A malformed response is reported like a failed one.
                    snackbar(submit, getString(R.string.error_message1))
                }
            },
            Response.ErrorListener { error ->
                snackbar(submit, error.toString())
                // Hiding the dialog here matches the success listener, so the spinner never stays
                // up after a failure.
                loadingDialog.hideDialog()
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Sends the trimmed value that passed validation.
                params.put("user_email", etEmail.text.toString().trim())
                return params
            }
        }
        stringRequest.tag = "ForgotPassword"
        // Each attempt waits up to 30000 ms, using Volley's default number of retries and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    /**
     * Overrides the default back behaviour so the screen closes with the same slide animation used
     * by the header tap.
     */
    override fun onBackPressed() {
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
        finish()
    }

}
