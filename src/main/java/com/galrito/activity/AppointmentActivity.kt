/*
 * Collects a name, phone, email, age, gender and message for a diksha or doctor appointment and
 * posts them to the server. The book button runs the field checks in order and, if all pass and
 * the network was up when the screen was created, calls book(). book() picks the endpoint from the
 * same "FROM" extra, shows the loading dialog and queues a Volley POST. The gender comes from
 * GenderPopup through onClickItem, which fills selectedGender, and the response listener hides the
 * dialog and finishes the screen on success.
 */
package com.galrito.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.dialogs.GenderPopup
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_diksha_appointment.*
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class AppointmentActivity : AppCompatActivity(), GenderPopup.OnClickItem {
    /**
     * Created on first use; book() shows it, and both Volley listeners hide it again.
     */
    val loadingDialog by lazy { LoadingDialog(this@AppointmentActivity) }
     /**
      * Stays empty until the popup reports a choice, and an empty value blocks booking at the
      * gender check.
      */
     var selectedGender = ""
     var type = ""
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diksha_appointment)
        networkChangeReceiver = NetworkChangeReceiver(this)
        // Network state is read once here, and the book click uses this stored value rather than
        // checking again.
        network = networkChangeReceiver.isNetworkAvailable()
        // The "FROM" extra switches the screen to a doctor appointment
        if (intent.hasExtra("FROM")) {
            findViewById<TextView>(R.id.textView).text = getString(R.string.Doctor_Appointment)
            type = getString(R.string.Doctor_Appointment)
            message.hint = "Write your query"
        }else {
            findViewById<TextView>(R.id.textView).text = "Diksha Appointment"
            type = "Diksha Appointment"
            message.hint = "Why do you need a diksha's appointment?"

        }
        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        gender.setOnClickListener {
            GenderPopup(this, selectedGender,this).showDialog()
        }
        book.setOnClickListener {
            // Only the first failing check applies, so at most one error is shown per tap. For
            // example, a phone of "98765" is not empty, fails the length check, and the email is
            // never looked at.
            when {
                name.text.toString().isEmpty() -> {
                    name.error = "Please Enter Name"
                    name.requestFocus()
                }
                etPhone.text.toString().isEmpty() -> {
                    etPhone.error = "Please Enter Mobile Number"
                    etPhone.requestFocus()
                }
                etPhone.text.toString().length != 10 -> {
                    etPhone.error = "Please Enter Valid Mobile Number"
                    etPhone.requestFocus()
                }
                etEmail.text.toString().isEmpty() -> {
                    etEmail.error = "Please Enter Email"
                    etEmail.requestFocus()
                }
                !isValidEmail(etEmail.text.toString()) -> {
                    etEmail.error = "Please Enter Valid Email"
                    etEmail.requestFocus()
                }
                etAge.text.toString().isEmpty() -> {
                    etAge.error = "Please Enter Age"
                    etAge.requestFocus()
                }
                // Gender has no text field to carry an error, so a toast is used instead.
                selectedGender.isEmpty() -> {
                    toast("Please Select Gender")
                }
                message.text.toString().isEmpty() -> {
                    message.error = "Please Enter Message"
                    message.requestFocus()
                }
                else -> {
                    if (network!!) {
                        book()
                    } else {
                        snackbar(contentLayout, getString(R.string.network_error))
                    }
                }
            }
        }
    }


    /**
     * An empty or null target returns false before the Android email pattern is tried.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches())
    }

    private fun book() {
        val mRequestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        // The same "FROM" test as in onCreate, so the endpoint always matches the title the user
        // saw.
        var url = Constants.ROOT_URL+"custom/dikshaAppointment"
        if (intent.hasExtra("FROM"))
        {
            url= Constants.ROOT_URL+"custom/doctorAppointment"
        }
        val request: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                loadingDialog.hideDialog()
                // Only status 1 counts as booked and closes the screen; any other status, or a
                // body that is not JSON, keeps the form open for another try.
                if ((try { JSONObject(response) } catch (e: JSONException) { JSONObject() }).optInt("status") == 1) {
                    toast("Appointment booked successfully!")
                    finish()
                } else {
                    toast("unable to post data!")
                }
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                toast(error.toString())
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = name.text.toString()
                params["email"] = etEmail.text.toString().lowercase()
                params["reason"] = message.text.toString()
                params["phone"] = etPhone.text.toString()
                params["gender"] = selectedGender
                params["age"] = etAge.text.toString()
                params["user_id"] = SessionManager(this@AppointmentActivity).keyUserId!!
                params["token"] = SessionManager(this@AppointmentActivity).keyToken!!
                return params
            }
        }


        // The tag lets requests on the queue be cancelled as a group by "Appointment".
        request.tag = "Appointment"
        // A 30000 ms timeout with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        mRequestQueue.add(request)
    }

    /**
     * Callback from GenderPopup. The stored value is passed back to the popup on its next opening
     * as the current choice, and the label gets two leading spaces.
     */
    override fun onClickItem(type: String) {
        selectedGender = type
        gender.text = "  $selectedGender"
    }

}
