/*
 * Shows the shop's contact phone, email and address fetched from the server, and opens a message
 * popup on request. The fetch runs once in onCreate, and only if the device is online then; a
 * loading dialog covers the request. On status 1 the three text views are filled from the "result"
 * object; otherwise a toast reports no data.
 */
package com.galrito.activity

import android.os.Bundle
import android.text.Html
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.dialogs.ContactUsPopup
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_contact_us.*
import org.json.JSONObject
import java.util.HashMap

class ContactUsActivity : AppCompatActivity() {
    /**
     * Used once in onCreate to decide whether the contact request is sent at all.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network = false
    /**
     * Created lazily on the first getContact call.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        linearLayout.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // Opens the message popup whether or not the contact details have loaded.
        sendMessage.setOnClickListener {
            var contactUsPopup = ContactUsPopup(this)
            contactUsPopup.showDialog()
        }

        // No later retry happens: if the device is offline at creation, the fields stay empty
        // until the screen is reopened.
        if (network) {
            getContact()
        } else linearLayout.snackbar(getString(R.string.network_error))
    }

    /**
     * Posts only the session token and fills the contact views from the JSON reply.
     */
    private fun getContact() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getContact"
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    val jsonObject = JSONObject(response)
                    // The dialog is hidden after the reply is parsed, before the status is
                    // checked.
                    loadingDialog.hideDialog()
                    if (jsonObject.getInt("status") == 1) {
                        // Html.fromHtml renders any markup in the server values, such as line
                        // breaks or links, as styled text.
                        contact.text = Html.fromHtml(jsonObject.getJSONObject("result").getString("phone"))
                        email.text = Html.fromHtml(jsonObject.getJSONObject("result").getString("email"))
                        address.text = Html.fromHtml(jsonObject.getJSONObject("result").getString("address"))
                    } else {
                        toast("No data found!")
                    }
                },
                Response.ErrorListener { error ->
                    loadingDialog.hideDialog()
                    toast(error.toString())
                }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Requires a stored token; a null value throws here when Volley builds the body.
                params["token"] = SessionManager(this@ContactUsActivity).keyToken!!
                return params
            }
        }

        stringRequest.tag = "GetContact"
        // Allows 30000 ms (30 seconds) per attempt, with Volley's default retries and backoff.
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }
}
