/*
 * Shows the signed-in user's appointments: diksha ones by default, or doctor ones when the
 * launching intent carries a "FROM" extra. onCreate sets the title, the booking bar and back
 * navigation for that mode. onResume checks connectivity and calls fetchData each time the screen
 * becomes visible. fetchData posts the session token and user id to the matching endpoint through
 * the shared Volley queue, keeps the loading dialog up until a reply or error arrives, and binds
 * the parsed list to the RecyclerView.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.AppointmentAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.AppointmentModel
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import org.json.JSONObject

class AppointmentListActivity : AppCompatActivity() {
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network = false
    /**
     * Built on first use, so the dialog gets an attached activity; fetchData shows it and both
     * response callbacks hide it.
     */
    private val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Set in onCreate to "DOCTOR" or "DIKSHA", following the same "FROM" check that fetchData uses
     * to pick its URL.
     */
    var calling_type = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diksha_appointment_list)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()
        // The "FROM" extra switches the screen to doctor appointments
        if (intent.hasExtra("FROM")){
            findViewById<TextView>(R.id.type).text = getString(R.string.Doctor_Appointment)
            // Doctor mode hides the bottom bar, so the link to AppointmentActivity is only
            // reachable in diksha mode.
            findViewById<LinearLayout>(R.id.bottmLayout).visibility = View.GONE
            calling_type = "DOCTOR"

        }else{
            findViewById<TextView>(R.id.type).text = "Diksha Appointment"
            findViewById<LinearLayout>(R.id.bottmLayout).visibility = View.VISIBLE
            calling_type = "DIKSHA"

        }

        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        // After returning from the booking screen, onResume runs again and refetches, so a new
        // booking appears in the list.
        findViewById<LinearLayout>(R.id.bottmLayout).setOnClickListener {
            startActivity(Intent(this,AppointmentActivity::class.java))
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }

    }

    override fun onResume() {
        super.onResume()
        // Re-read here rather than reused from onCreate, since connectivity can change while the
        // screen is in the background.
        network = networkChangeReceiver.isNetworkAvailable()
        if (network) {
            fetchData()
        } else {
            findViewById<LinearLayout>(R.id.bottmLayout).snackbar(getString(R.string.network_error))
        }
    }

    private fun fetchData() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        val strRequest: StringRequest
        loadingDialog.showDialog()
        var url = Constants.ROOT_URL + "custom/getDikshaAppointments"

        if (intent.hasExtra("FROM"))
            url = Constants.ROOT_URL + "custom/getDoctorAppointments"

        strRequest = object : StringRequest(
            Method.POST, url, Response.Listener { response ->
                val reader = JSONObject(response)
                loadingDialog.hideDialog()
                if (reader.getInt("status") == 1) {

                    // The TypeToken carries the generic element type that Gson needs to build
                    // AppointmentModel items.
                    val listType = object : TypeToken<ArrayList<AppointmentModel?>?>() {}.type
                    val list = Gson().fromJson<ArrayList<AppointmentModel>>(reader.getJSONArray(
                        "result").toString(), listType)

                    // The layout manager and adapter are set on every successful response, so each
                    // refetch replaces the previous list entirely.
                    findViewById<RecyclerView>(R.id.dikshaRecyclerview).layoutManager = LinearLayoutManager(this)
                    findViewById<RecyclerView>(R.id.dikshaRecyclerview).setHasFixedSize(true)
                    val adaptor = AppointmentAdapter(list, this)
                    findViewById<RecyclerView>(R.id.dikshaRecyclerview).adapter = adaptor

                    // Status 1 with an empty result still clears the list and shows a snackbar;
                    // any other status leaves the old list and shows a toast.
                    if (list.size == 0) {
                        findViewById<LinearLayout>(R.id.bottmLayout).snackbar("No appointments found!")
                    }

                } else {
                    toast(this, "No appointments found!")
                }
            }, Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                toast(this, error.toString())
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val map = HashMap<String, String>()
                // Both values go into the form-encoded POST body; a missing token or user id makes
                // the !! throw when Volley builds the body.
                map["token"] = SessionManager(this@AppointmentListActivity).keyToken!!
                map["user_id"] = SessionManager(this@AppointmentListActivity).keyUserId!!
                return map
            }
        }
        // The tag lets the queue cancel these requests as a group through cancelAll.
        strRequest.tag = "GetAppointments"
        // 30000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        strRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(strRequest)
    }
}
