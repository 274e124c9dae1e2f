/*
 * Lets a signed-in user change their password: two password fields with show/hide toggles, a
 * checks-then-submit button, and a POST of old and new password to the server. The submit path
 * runs validation, then a fresh network check, then changePassword(), which shows a loading dialog
 * while one Volley request runs. Both response listeners hide that dialog. A status of 1 counts as
 * success, and the screen closes after any server reply.
 */
package com.galrito.activity

import android.os.Bundle
import android.text.method.SingleLineTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_change_password.*
import org.json.JSONObject
import java.util.HashMap

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any listener can run, so the click handlers may use it without a
     * null check.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Holds the latest connectivity result; the submit handler refreshes it before deciding
     * whether to send.
     */
    private var network: Boolean = false
    /**
     * Built on first use, so the dialog is only created when a request actually starts.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        // Reveals the old password: the plain-text input type plus the single-line transformation
        // shows the characters, and the selection keeps the cursor at the end of the text.
        showpass.setOnClickListener {
            etPassword.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etPassword.transformationMethod = SingleLineTransformationMethod.getInstance()
            etPassword.setSelection(etPassword.text.length)
            // Only one of the two eye icons is visible at a time, so each tap swaps which one the
            // user can press next.
            hisdepass.visibility = View.VISIBLE
            showpass.visibility = View.GONE
        }
        hisdepass.setOnClickListener {
            etPassword.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Hides the characters again through the password transformation; the input type stays
            // plain text, so the transformation alone decides visibility.
            etPassword.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            etPassword.setSelection(etPassword.text.length)
            hisdepass.visibility = View.GONE
            showpass.visibility = View.VISIBLE
        }

        // Same show/hide pair as above, wired to the new-password field and its own icons.
        showpass2.setOnClickListener {
            etNewPassword.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etNewPassword.transformationMethod = SingleLineTransformationMethod.getInstance()
            etNewPassword.setSelection(etNewPassword.text.length)
            hisdepass2.visibility = View.VISIBLE
            showpass2.visibility = View.GONE
        }
        hisdepass2.setOnClickListener {
            etNewPassword.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            etNewPassword.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            etNewPassword.setSelection(etNewPassword.text.length)
            hisdepass2.visibility = View.GONE
            showpass2.visibility = View.VISIBLE
        }

        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // Checks run in order and only the first failure is flagged. For example, an old password
        // "abc" with an empty new password stops at the second check, while a new password "12345"
        // stops at the third.
        editProfile.setOnClickListener {
            when {
                etPassword.text.toString().isEmpty() -> {
                    etPassword.error = "Please Enter Old Password"
                    etPassword.requestFocus()
                }
                etNewPassword.text.toString().isEmpty() -> {
                    etNewPassword.error = "Please Enter New Password"
                    etNewPassword.requestFocus()
                }
                // count() counts characters, so "12345" (5) is rejected and "123456" (6) passes.
                etNewPassword.text.toString().count() < 6 -> {
                    etNewPassword.error = "Password must be of minimum 6 character"
                    etNewPassword.requestFocus()
                }
                else -> {
                    // Connectivity is checked again at tap time, because the value from onCreate
                    // may no longer hold.
                    network = networkChangeReceiver.isNetworkAvailable()
                    if (network) {
                        changePassword()
                    } else {
                        toolbar.snackbar(getString(R.string.network_error))
                    }
                }
            }
        }
    }

    /**
     * Queues one POST on the shared queue. The loading dialog opened here is closed in whichever
     * listener Volley calls.
     */
    private fun changePassword() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/customerChangePassword"
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    loadingDialog.hideDialog()
                    val jsonObject = JSONObject(response)
                    // Only status 1 is treated as success. Any other status shows a failure toast
                    // and still closes the screen, so the user has to reopen it to try again.
                    if (jsonObject.getInt("status") == 1) {
                        toast("Password updated successfully!")
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        finish()
                    } else {
                        toast("Unable to update password!")
                        finish()
                    }
                },
                Response.ErrorListener { error ->
                    loadingDialog.hideDialog()
                    // On a network or HTTP error the screen stays open with its fields intact, so
                    // the user can resubmit.
                    toast(error.toString())
                }) {
            // Volley calls this when building the form body, so the field texts are read at send
            // time, not when the request is created.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["oldpassword"] = etPassword.text.toString()
                params["newpassword"] = etNewPassword.text.toString()
                // The stored user id and token must be non-null; if either is missing, the !!
                // throws here.
                params["user_id"] = SessionManager(this@ChangePasswordActivity).keyUserId!!
                params["token"] = SessionManager(this@ChangePasswordActivity).keyToken!!
                return params
            }
        }

        // The tag lets the queue cancel this request by name.
        stringRequest.tag = "ChangePassword"
        // Allows 30000 ms (30 seconds) per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }
}
