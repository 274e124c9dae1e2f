/*
 * Shows a contact form dialog that is anchored to the bottom of the given activity and cannot be
 * cancelled. When the submit view is tapped, it checks the four fields in a fixed order. It then
 * posts them, with the session's user id and token, as a form POST through a shared Volley queue.
 * showDialog must run first: it creates the dialog and binds every lateinit view that the click
 * handler and book() read later. Apart from the close button, only a response with status 1 closes
 * the dialog.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import com.udbodhan.rkm.R
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

class ContactUsPopup {
    var dialog: Dialog? = null
    /**
     * These views are bound only inside showDialog, so reading them before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var book: LinearLayout
    lateinit var name: EditText
    lateinit var etEmail: EditText
    lateinit var message: EditText
    lateinit var contact: EditText
    lateinit var cancleTv: ImageButton
    lateinit var btnCancel: Button
    lateinit var c: Activity
    /**
     * Built on first access in book(), after the constructor has set c. The success and error
     * callbacks both hide it.
     */
    val loadingDialog by lazy { LoadingDialog(c) }

    constructor(c: Activity) {
        this.c = c
    }

    fun showDialog() {
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.contact_us_popup_layout)
        // Together with setCancelable(false), neither an outside tap nor the back key closes the
        // dialog. Only cancleTv or a successful post dismisses it.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        book = dialog!!.findViewById<View>(R.id.book) as LinearLayout
        cancleTv = dialog!!.findViewById<View>(R.id.cancleTv) as ImageButton
        name = dialog!!.findViewById<View>(R.id.name) as EditText
        etEmail = dialog!!.findViewById<View>(R.id.etEmail) as EditText
        message = dialog!!.findViewById<View>(R.id.message) as EditText
        contact = dialog!!.findViewById<View>(R.id.contact) as EditText
        val window = dialog!!.window
        // Changing the attributes object alone is not enough, so it is assigned back to the window
        // to apply bottom gravity.
        val wlp = window!!.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = dialog!!.window?.attributes
        lp?.windowAnimations = R.style.DialogAnimation
        dialog!!.show()
        // The checks stop at the first failing field: that field gets an error and focus, and
        // later fields are not checked. For example, a name of only spaces trims to empty, so the
        // contact and email fields are never looked at.
        book.setOnClickListener {
            if (name.text.toString().trim().length == 0) {
                name.error = "Please enter your name"
                name.requestFocus()
                return@setOnClickListener
            }else if (contact.text.toString().trim().length == 0) {
                contact.error = "Please enter your contact number"
                contact.requestFocus()
                return@setOnClickListener
            }else if (contact.text.toString().trim().length != 10) {
                // contact number must have exactly 10 characters
                contact.error = "Please enter your valid contact number"
                contact.requestFocus()
                return@setOnClickListener
            }else if (etEmail.text.toString().trim().length == 0) {
                etEmail.error = "Please enter your email"
                etEmail.requestFocus()
                return@setOnClickListener
            }else if (!isValidEmail(etEmail.text.toString().trim())) {
                etEmail.error = "Please enter valid email id"
                etEmail.requestFocus()
                return@setOnClickListener
            } else if (message.text.toString().trim().length == 0) {
                message.error = "Please enter message"
                message.requestFocus()
                return@setOnClickListener
            } else {
                book()
            }
        }

        cancleTv.setOnClickListener { dialog!!.dismiss() }
    }


    /**
     * matches() requires the whole trimmed string to fit Patterns.EMAIL_ADDRESS, not just a part
     * of it.
     */
    private fun isValidEmail(target: CharSequence): Boolean {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches())
    }

    /**
     * This is reached only after every check has passed. It shows the loading overlay and then
     * queues the request. The reply is handled later on Volley's callbacks.
     */
    private fun book() {
        val queue = RequestQueueSingleton.getInstance(c).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/contactUs"
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST,
                url, Response.Listener { response: String? ->
            loadingDialog.hideDialog()
            // A body that is not JSON becomes an empty object, so optInt returns 0 and the code
            // takes the failure branch.
            val jObj = try { JSONObject(response!!) } catch (e: JSONException) { JSONObject() }
            val status = jObj.optInt("status")
            // Only a status of 1 counts as success; any other value, a body that is not JSON, or a
            // network error leaves the dialog open with its input so the user can retry.
            if (status == 1) {
                c.toast("Query posted successfully!")
                dialog!!.dismiss()
            } else {
                c.toast("unable to post data!")
            }
        }, Response.ErrorListener { error: VolleyError ->
            loadingDialog.hideDialog()
            c.toast(error.toString())
        }) {
            // form fields sent with the POST request
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["name"] = name.text.toString()
                params["phone"] = contact.text.toString()
                params["email"] = etEmail.text.toString().lowercase(Locale.ROOT)
                params["message"] = message.text.toString()
                // If the session has no stored user id or token, the !! throws.
                params["user_id"] = SessionManager(c).keyUserId!!
                params["token"] = SessionManager(c).keyToken!!
                return params
            }
        }
        // The tag lets RequestQueue.cancelAll("ContactUs") find and cancel this request.
        stringRequest.tag = "ContactUs"
        // Each attempt waits up to 30000 ms, using Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

}
