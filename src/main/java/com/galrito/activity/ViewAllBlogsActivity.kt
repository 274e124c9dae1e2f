/*
 * Lists blogs fetched from the server in a two-column grid, and routes bottom-bar taps to
 * shopping, donation, profile or a subscription check. Connectivity is read once in onCreate into
 * network, and both fetchData and getSubscriptionData rely on that stored value. Each network call
 * is a Volley form POST carrying the session token; it shows loadingDialog while in flight and
 * hides it on the reply paths. The subscription tap either opens the subscription page with the
 * raw server reply or, when the user has no plan, asks through buySubscriptionPlan whether to buy
 * one.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.BlogAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.BlogsPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import org.json.JSONException
import org.json.JSONObject

class ViewAllBlogsActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Built on first access, once the activity can serve as its Context, and shared by both
     * requests below.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
    /**
     * Nullable, but set from isNetworkAvailable in onCreate before any read; the later !! reads
     * depend on that order.
     */
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_blogs)

        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        //Handling Back button Click
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            finish()
        }

        // All four bottom-bar views share onClick below, which picks the action by view id.
        findViewById<LinearLayout>(R.id.shopping).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.donation).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.profile).setOnClickListener(this)

        findViewById<LinearLayout>(R.id.patrikaView).setOnClickListener(this)

        // Without a connection no request is queued, so the grid stays empty and only the snackbar
        // shows.
        if (network!!) {
            //calling api
            fetchData()
        } else {
            snackbar(findViewById<RelativeLayout>(R.id.toolbar), getString(R.string.network_error))
        }
    }

    private fun fetchData() {

        // Requests go through the queue held by RequestQueueSingleton, the same one
        // getSubscriptionData uses.
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val requestUrl = Constants.ROOT_URL + "custom/Allblogs"
        val stringRequest = object : StringRequest(
            Request.Method.POST, requestUrl,
            Response.Listener { response ->
                try {
                    // Expected shape is {"status": 1, "result": {"blogs": [...]}}; any other
                    // status shows the "No blogs found!" toast, and a missing key throws
                    // JSONException into the catch below.
                    val jsonObject = JSONObject(response)
                    // The dialog is hidden as soon as the body parses, before the list is built.
                    loadingDialog.hideDialog()
                    if (jsonObject.getInt("status") == 1) {

                        val gSon = Gson()
                        // The anonymous TypeToken keeps the ArrayList<BlogsPojo> element type that
                        // erasure would otherwise lose, so Gson builds BlogsPojo items rather than
                        // maps.
                        val type = object : TypeToken<ArrayList<BlogsPojo>>() {}.type
                        // The blogs array is handed to Gson as a string via toString(), because
                        // org.json and Gson do not share tree types.
                        val blogList = gSon.fromJson<ArrayList<BlogsPojo>>(
                            jsonObject.getJSONObject("result").getJSONArray("blogs").toString(),
                            type
                        )

                        // Span count 2 places two blogs per row; for example, 5 blogs fill three
                        // rows, and the last row holds one.
                        val layoutManager = GridLayoutManager(this, 2)
                        findViewById<RecyclerView>(R.id.blogsRecyclerview).layoutManager = layoutManager
                        // Tells RecyclerView that adapter changes do not alter its own size, so it
                        // can skip re-measuring itself.
                        findViewById<RecyclerView>(R.id.blogsRecyclerview).setHasFixedSize(true)
                        val mAdapter = BlogAdapter(blogList, this)
                        findViewById<RecyclerView>(R.id.blogsRecyclerview).adapter = mAdapter
                    } else
                        toast(this, "No blogs found!")
                } catch (e: JSONException) {
                    // A body that is not the expected JSON is a failed load, not a crash.
                    loadingDialog.hideDialog()
                    toast(this, getString(R.string.error_message1))
                }
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                // The VolleyError's toString() text is shown to the user unchanged.
                toast(this, error.toString())
            }) {
            // Volley calls getParams while building the POST body and sends the map form-encoded;
            // keyToken!! throws if the session holds no token.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["token"] = SessionManager(this@ViewAllBlogsActivity).keyToken!!
                return params
            }
        }

        // The tag lets cancelAll("Allblogs") on the queue find and drop this request.
        stringRequest.tag = "Allblogs"
        // First attempt gets 30000 ms; with Volley's default of one retry and multiplier 1, the
        // retry gets 30000 + 30000 = 60000 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // add returns at once; the listeners above run later when the queue delivers the reply.
        requestQueue.add(stringRequest)
    }

    override fun onClick(view: View?) {

        // A null view throws here because of the !!.
        when (view!!.id) {
            com.udbodhan.rkm.R.id.shopping -> {
                val intent = Intent(this, ShoppingActivity::class.java)
                // Shopping and books both send FLAG "1", while buySubscriptionPlan sends "2" to
                // the same ShoppingActivity.
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out);
            }
            // Identical to the shopping branch: same target and same FLAG.
            com.udbodhan.rkm.R.id.books -> {
                val intentS = Intent(this, ShoppingActivity::class.java)
                intentS.putExtra("FLAG", "1")
                startActivity(intentS)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out);
            }
            com.udbodhan.rkm.R.id.donation -> {
                val intentDonation = Intent(this, DonationActivity::class.java)
                startActivity(intentDonation)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out);
            }
            com.udbodhan.rkm.R.id.profile -> {
                val intentProfile = Intent(this, MyProfileActivity::class.java)
                startActivity(intentProfile)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out);
            }

            com.udbodhan.rkm.R.id.patrikaView -> {
                // No screen opens here directly; the server reply decides between the subscription
                // page and the purchase prompt.
                getSubscriptionData()
            }
        }
    }

    //Subscribing Functionality
    private fun getSubscriptionData() {
        // Uses the connectivity value captured in onCreate, not a fresh check.
        if (network!!) {
            val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
            loadingDialog.showDialog()
            val requestUrl = Constants.ROOT_URL + "custom/getUserOrders"
            val stringRequest = object : StringRequest(
                Request.Method.POST, requestUrl,
                Response.Listener<String> { response ->
                    try {
                        // Status 1 with a non-empty result.subscription array opens the
                        // subscription page; a status other than 1, an empty array or a missing
                        // key (the inner catch) all lead to buySubscriptionPlan.
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getInt("status") == 1) {
                            try {
                                val jsonArr = jsonObject.getJSONObject("result").getJSONArray("subscription")
                                if (jsonArr.length() == 0)
                                    buySubscriptionPlan()
                                else {
                                    val patrikaIntent = Intent(this, PatrikaSubscriptionPageActivity::class.java)
                                    // The whole raw response string travels as "VAL", so the next
                                    // screen gets the subscription data without a second request.
                                    patrikaIntent.putExtra("VAL",response)
                                    startActivity(patrikaIntent)
                                    overridePendingTransition(R.anim.left_enter, R.anim.right_out);
                                }
                            } catch (e: Exception) {
                                buySubscriptionPlan()
                            }
                        } else
                            buySubscriptionPlan()
                    } catch (e: Exception) {
                        // Reached when the body is not JSON or lacks an integer status.
                        toast(this, getString(R.string.error_message1))
                    }
                    // Runs after every branch of the try, the toast path included, so the loading
                    // dialog closes once handling is done, even behind the purchase prompt.
                    loadingDialog.hideDialog()
                },
                Response.ErrorListener {
                    loadingDialog.hideDialog()
                    snackbar(
                        findViewById<RelativeLayout>(R.id.contentLayout),
                        getString(R.string.network_error)
                    )
                }) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    // Both values use !!, so a session without a token or a user id throws while
                    // the body is built.
                    params["token"] = SessionManager(this@ViewAllBlogsActivity).keyToken!!
                    params["user_id"] = SessionManager(this@ViewAllBlogsActivity).keyUserId!!
                    return params
                }
            }

            // A different tag from fetchData's "Allblogs", so each request can be cancelled on its
            // own.
            stringRequest.tag = "Order-Subscription"
            stringRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            requestQueue.add(stringRequest)
        } else
            snackbar(findViewById<RelativeLayout>(R.id.contentLayout), getString(R.string.network_error))
    }

    private fun buySubscriptionPlan() {
        // setCancelable(false) stops back presses and outside taps from closing the prompt, so the
        // user must choose; YES opens ShoppingActivity with FLAG "2", and NO only dismisses.
        val alertDialog = AlertDialog.Builder(this)
            .setMessage("You don't have any subscription plan! Do you want to buy?")
            .setCancelable(false)
            .setPositiveButton("YES") { dialogInterface: DialogInterface, i: Int ->
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out);
            }
            .setNeutralButton("NO") { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
            }.show()
        // getButton returns the buttons only after show() has created them, which is why the
        // colouring comes after the .show() call.
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLUE)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN)
    }
}
