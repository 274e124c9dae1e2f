/*
 * Loads a server-side gallery into a two-column grid and sends bottom-bar taps to other screens.
 * onCreate checks connectivity once and stores the result in network. It fetches the gallery only
 * when that flag is true, and the same flag later gates the patrikaView subscription check. Both
 * POST requests go through the shared request queue with the session token. Each shows the loading
 * dialog before sending and hides it on every response and error path. The subscription reply
 * either opens the subscription page with the raw response or asks whether to buy a plan.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.AllGalleryAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.GalleryPojo2
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_all_gallery.*
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

class AllGalleryActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Written only in onCreate, so getSubscriptionData sees connectivity as it was when the screen
     * was created, not as it is at tap time.
     */
    private var network = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Built on first use, after the activity exists, because it needs this as its context.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }

    /*************************************
     * OVERRIDE METHODS
     ************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_gallery)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        shopping.setOnClickListener(this)
        donation.setOnClickListener(this)
        profile.setOnClickListener(this)
        // All four views route to onClick below, which picks the target screen by view id.
        patrikaView.setOnClickListener(this)

        // When offline, no request is queued and the grid stays empty. The user only sees the
        // snackbar.
        if (network)
            fetchData()
        else
            toolbar.snackbar(getString(R.string.network_error))
    }

    /**************************************************************************************************
     * *******************************PRIVATE METHODS
     **************************************************************************************************/
    private fun fetchData() {
        val mRequestQueue = RequestQueueSingleton.getInstance(this@AllGalleryActivity).requestQueue
        // Shown before the request is queued; the success, parse-failure and error paths each hide
        // it again.
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/AllGallery"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // Hidden once the body parses and before status is read, so both status
                    // branches end with the dialog closed.
                    loadingDialog.hideDialog()
                    // Any status other than 1 shows a toast and leaves the grid unset.
                    if (jsonObject.getInt("status") == 1) {
                        val gson = Gson()
                        // TypeToken keeps the generic element type, so Gson builds GalleryPojo2
                        // objects rather than untyped maps.
                        val type: Type =
                            object : TypeToken<ArrayList<GalleryPojo2?>?>() {}.type
                        // Needs result.gallery to be an array. A missing key throws JSONException,
                        // which the catch below turns into an error toast.
                        val arrayList: ArrayList<GalleryPojo2> =
                            gson.fromJson(
                                jsonObject.getJSONObject("result").getJSONArray("gallery").toString(),
                                type
                            )

                        // Two items per row.
                        val mLayoutManager: RecyclerView.LayoutManager = GridLayoutManager(this, 2)

                        galleryRecyclerview.layoutManager = mLayoutManager
                        galleryRecyclerview.setHasFixedSize(true)
                        galleryRecyclerview.adapter = AllGalleryAdapter(arrayList, this@AllGalleryActivity)

                    } else {
                        toast(this, "No blogs found!")
                    }
                } catch (e: JSONException) {
                    // A body that is not the expected JSON is a failed load, not a crash.
                    loadingDialog.hideDialog()
                    toast(this, getString(R.string.error_message1))
                }
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                toast(this, error.toString())
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The session must hold a token. A null value throws at the !! when Volley asks
                // for the request body.
                params["token"] = SessionManager(this@AllGalleryActivity).keyToken!!
                return params
            }
        }
        stringRequest.tag = "AllGallery"
        // Time allowed per attempt in milliseconds. With DefaultRetryPolicy, each retry raises the
        // timeout by the backoff multiplier.
        val socketTimeout = 30000 //30 seconds - change to what you want
        val policy: RetryPolicy =
            DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        // Add the request to the RequestQueue.
        mRequestQueue.add(stringRequest)
    }

    override fun onClick(v: View?) {
        // Expects a non-null view; every id not listed here is ignored.
        when(v!!.id){
            R.id.books, R.id.shopping -> {
                val intent = Intent(this, ShoppingActivity::class.java)
                // ShoppingActivity receives FLAG "1" from this tap and "2" from the buy-plan
                // dialog, which tells it how it was opened.
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.donation -> {
                startActivity(Intent(this, DonationActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.profile -> {
                startActivity(Intent(this, MyProfileActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.patrikaView -> getSubscriptionData()
        }
    }

    private fun getSubscriptionData() {
        // Relies on the flag captured in onCreate and returns before the dialog is shown or any
        // request is built.
        if (!network) {
            contentLayout.snackbar(getString(R.string.network_error))
            return
        }
        val requestQueue = RequestQueueSingleton.getInstance(this@AllGalleryActivity).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL+"custom/getUserOrders"
        val stringRequest: StringRequest =object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        // Three cases lead to the buy prompt: status not 1, a result with no
                        // readable subscription array (inner catch), or an empty array. For
                        // example, {"status":1,"result":{"subscription":[]}} gives length 0 and so
                        // buySubscriptionPlan.
                        if (jsonObject.getInt("status") == 1) {
                            try {
                                val jArray = jsonObject.getJSONObject("result").getJSONArray("subscription")
                                if (jArray.length() == 0)
                                    buySubscriptionPlan()
                                else{
                                    val i = Intent(this@AllGalleryActivity, PatrikaSubscriptionPageActivity::class.java)
                                    // Passes the whole response string unchanged, so the next
                                    // screen parses the subscriptions itself.
                                    i.putExtra("VAL", response)
                                    startActivity(i)
                                    overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                                }
                            } catch (ie: Exception) {
                                buySubscriptionPlan()
                            }
                        } else {
                            buySubscriptionPlan()
                        }
                    } catch (je: Exception) {
                        // Reached when the body is not valid JSON or has no status; no navigation
                        // happens.
                        toast(this, getString(R.string.error_message1))
                    }

                    // Both catches fall through to here, so the dialog is hidden whichever branch
                    // ran, including after the buy prompt opens.
                    loadingDialog.hideDialog()
                },
                Response.ErrorListener { error ->
                    loadingDialog.hideDialog()
                    contentLayout.snackbar(getString(R.string.network_error))
                }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["token"] = SessionManager(this@AllGalleryActivity).keyToken!!
                // A second session value is required here; a null user id throws the same way as a
                // null token.
                params["user_id"] = SessionManager(this@AllGalleryActivity).keyUserId!!
                return params
            }
        }
        stringRequest.tag = "Order-Subscription"
        // Same 30-second per-attempt timeout and default retry settings as the gallery request.
        val socketTimeout = 30000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }

    private fun buySubscriptionPlan() {
        // Non-cancelable, so back or an outside tap won't dismiss it; only YES or NO closes it.
        val alertDialog = AlertDialog.Builder(this)
                .setMessage("You don't have any subscription plan! Do you want to buy?")
                .setCancelable(false)
                .setPositiveButton("YES") { _: DialogInterface?, _: Int ->
                    run {
                        val intent = Intent(this, ShoppingActivity::class.java)
                        intent.putExtra("FLAG", "2")
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                    }
                }
                .setNeutralButton("NO") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .show()
        // getButton returns the buttons only after show(), which is why the colours are set on the
        // dialog that show() returned.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLUE)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN)
    }
}
