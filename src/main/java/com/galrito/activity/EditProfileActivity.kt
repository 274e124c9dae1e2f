/*
 * Lets a signed-in user change the name and mobile number stored in their session, by posting them
 * to the server and saving them locally only after the server accepts. onCreate checks network
 * state once and wires the save button. onResume refills the fields from SessionManager.
 * editProfile sends the request through the shared Volley queue, and its listeners decide whether
 * the new values are written back to the session.
 */
package com.galrito.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_edit_profile.*
import org.json.JSONException
import org.json.JSONObject

class EditProfileActivity : AppCompatActivity() {
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Set only in onCreate, so the save handler uses connectivity as it was when the screen was
     * created.
     */
    private var network: Boolean? = false
    val loadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        editProfile.setOnClickListener {
            // A blank or all-space name stops here with an inline error and a red border, and no
            // request is made.
            if (name.text.toString().trim().isEmpty()) {
                name.error = "Please Enter Name"
                name.requestFocus()
                nameLayout.setBackgroundResource(R.drawable.rectangle_red)
            } else {

                if (network!!) {
                    editProfile()
                } else {
                    snackbar(toolbar, getString(R.string.network_error))
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, so anything typed before leaving is replaced by the
     * stored session values.
     */
    override fun onResume() {
        super.onResume()
        name.setText(SessionManager(this).keyName)
        etMobile.setText(SessionManager(this).keyMobile)
        etEmail.setText(SessionManager(this).keyEmail)
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }


    private fun editProfile() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        // The dialog is hidden in both the success and error listeners, so every outcome of the
        // request closes it.
        loadingDialog.showDialog()

        val stringRequest = object : StringRequest(Request.Method.POST,
            Constants.ROOT_URL + "custom/customerUpdateProfile",
                Response.Listener<String> { response ->
                    loadingDialog.hideDialog()
                    // A body that is not JSON, or has no status, counts as a refusal.
                    val obj = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                    // optInt yields 0 when status is absent or not numeric, so {"status":1} or
                    // {"status":"1"} succeed, while {} is treated as a refusal.
                    if (obj.optInt("status") == 1) {
                        // Only name and mobile are written back, which matches the two fields sent
                        // in getParams.
                        SessionManager(this).setName(name.text.toString().trim())
                        SessionManager(this).setMobile(etMobile.text.toString().trim())
                        toast(this,"Profile updated successfully!")
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        finish()
                    } else {
                        toast(this,"Unable to update profile!")
                        finish()
                    }
                },
                Response.ErrorListener { error ->
                    loadingDialog.hideDialog()
                    // On a network or server error the screen stays open so the user can retry.
                    toast(this,error.toString())
                }) {
            override fun getParams(): Map<String, String> {
                val param = HashMap<String, String>()
                param.put("name", name.text.toString().trim())
                param.put("mobile", etMobile.text.toString().trim())
                // Both the user id and the token must already be in the session, or the !! throws
                // when Volley builds the request body.
                param.put("user_id", SessionManager(this@EditProfileActivity).keyUserId!!)
                param.put("token", SessionManager(this@EditProfileActivity).keyToken!!)
                return param
            }
        }
        stringRequest.tag = "EditProfile"
        // Gives each attempt a 30000 ms timeout and keeps Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

}
