/*
 * Shows the signed-in user's profile: name and email from the session, a points total, and lists
 * of subscriptions and book orders. onCreate wires the buttons and checks connectivity once; only
 * when a network is found does it call getData, which posts the session token and user id and
 * fills the views from the JSON reply. The `points` field and the two list/empty-label pairs are
 * set only from inside that response callback. Bottom navigation taps go through onClick, which
 * opens another screen and closes this one.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.OrdersAdapter
import com.galrito.adapter.SubscriptionAdapter
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.model.BookOrder
import com.galrito.model.SubscriptionPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_my_profile.*
import org.json.JSONObject

class MyProfileActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created on first use, which is the showDialog call in getData; every path through the
     * response or error callbacks hides it again.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
    /**
     * Holds the last points value read from the server; each branch of the response overwrites it
     * before writing it to userPoints.
     */
    private var points=""
    /**
     * Set once in onCreate and not refreshed, so later connectivity changes do not trigger a load.
     */
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        // Tapping the toolbar acts as back: the transition is set, then the activity finishes.
        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()
        name.text = SessionManager(this).keyName
        email.text = SessionManager(this).keyEmail
        editProfile.setOnClickListener {
            startActivity(Intent(this, EditProfileActivity::class.java))
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
        share.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Subject and body get the same text, which ends with the referral code stored in the
            // session.
            val textToSend = "\nDownload the the app :https://play.google.com/store/apps/details?id=com.example.profile\n\n" + "Use my referral code " + SessionManager(this).keyRefCode + "."
            intent.putExtra(Intent.EXTRA_SUBJECT, textToSend)
            intent.putExtra(Intent.EXTRA_TEXT, textToSend)
            startActivity(Intent.createChooser(intent, "Share via"))
        }
        forgotPassword.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
        home.setOnClickListener(this)
        shopping.setOnClickListener(this)
        donation.setOnClickListener(this)
        patrikaView.setOnClickListener(this)
        // The request is only sent when the earlier check found a network; otherwise the lists
        // keep their layout defaults and a snackbar explains why.
        if (network!!){
            getData()
        }else{
            snackbar(toolbar, getString(R.string.network_error))
        }
    }

    /**
     * Sends one POST to custom/getUserOrders and handles the reply on the main thread through
     * Volley's listeners.
     */
    private fun getData() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()

        val url = Constants.ROOT_URL + "custom/getUserOrders"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                //here we will handle the response
                try {
                    val jsonObject = JSONObject(response)
                    // Any status other than 1 is treated as no data: points come from
                    // result.points and both empty labels are shown with both lists hidden.
                    if (jsonObject.getInt("status") != 1 ) {
                        //set points if founds
                        points =
                            if (jsonObject.getJSONObject("result").getString("points") == "null" || jsonObject.getJSONObject(
                                    "result"
                                ).getString("points") == null
                            ) "0" else jsonObject.getJSONObject("result").getString("points")
                        userPoints.text = "$points Points"
                        noSubs.visibility = View.VISIBLE
                        noOrder.visibility = View.VISIBLE
                        subsRecycler.visibility = View.GONE
                        ordersRecyclerview.visibility = View.GONE
                    } else {
                        //set subscription data
                        try {
                            //set points first
                            points =
                                if (jsonObject.getString("points") == "null" || jsonObject.getString("points") == null) "0" else jsonObject.getString(
                                    "points"
                                )
                            userPoints.text = "$points Points"
                            // If the subscription array is empty there is no else branch, so the
                            // subscription views stay as they were.
                            val subscriptionArray = jsonObject.getJSONObject("result").getJSONArray("subscription");
                            if (subscriptionArray.length() != 0) {
                                val type =
                                    object : TypeToken<ArrayList<SubscriptionPojo?>?>() {}.type
                                // Gson maps each array element to SubscriptionPojo using the
                                // TypeToken so the generic list type survives erasure.
                                val subscriptionList = Gson().fromJson<ArrayList<SubscriptionPojo>>(
                                    subscriptionArray.toString(),
                                    type
                                );
                                // Subscriptions scroll vertically; orders below use a horizontal
                                // layout.
                                val linearLayoutManager = LinearLayoutManager(this)
                                subsRecycler.setLayoutManager(linearLayoutManager)
                                subsRecycler.setHasFixedSize(true)
                                val subscriptionAdapter = SubscriptionAdapter(subscriptionList, this)
                                subsRecycler.setAdapter(subscriptionAdapter)
                                noSubs.visibility = View.GONE
                                subsRecycler.visibility = View.VISIBLE
                            }
                        } catch (e: Exception){
                            noSubs.visibility = View.VISIBLE
                            subsRecycler.visibility = View.GONE
                        }
                        //set order data
                        try {
                            // Points are read and displayed again, so the order section still sets
                            // them even if the subscription block failed.
                            points =
                                if (jsonObject.getString("points") == "null" || jsonObject.getString("points") == null) "0" else jsonObject.getString(
                                    "points"
                                )
                            userPoints.text = "$points Points"
                            // Unlike subscriptions, an empty book array explicitly shows the empty
                            // orders label.
                            val bookArray = jsonObject.getJSONObject("result").getJSONArray("book");
                            if (bookArray.length() != 0) {
                                val type =
                                    object : TypeToken<ArrayList<BookOrder?>?>() {}.type
                                val bookOrderList = Gson().fromJson<ArrayList<BookOrder>>(
                                    bookArray.toString(),
                                    type
                                );
                                val linearLayoutManager =
                                    LinearLayoutManager(
                                        this,
                                        LinearLayoutManager.HORIZONTAL,
                                        false
                                    )
                                ordersRecyclerview.setLayoutManager(linearLayoutManager)
                                ordersRecyclerview.setHasFixedSize(true)
                                val ordersAdapter = OrdersAdapter(bookOrderList, this)
                                ordersRecyclerview.setAdapter(ordersAdapter)
                                noOrder.visibility = View.GONE
                                ordersRecyclerview.visibility = View.VISIBLE
                            } else {
                                noOrder.visibility = View.VISIBLE
                                ordersRecyclerview.visibility = View.GONE
                            }
                        }catch (e:Exception){
                            noOrder.visibility = View.VISIBLE
                            ordersRecyclerview.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    toast(this, e.message.toString())
                    finish()
                }
                loadingDialog.hideDialog()
            },
            Response.ErrorListener { error ->
                //              displaying the error in toast if occurrs
                loadingDialog.hideDialog()
                // Network or HTTP errors only show a toast; the lists keep their layout defaults
                // and the screen stays open.
                toast(this, error.toString())
            }) {
            //adding parameters to send
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // Sent as form parameters of the POST body.
                val parameters: MutableMap<String, String> = HashMap()
                // The session must hold a token and a user id; a null value makes the not-null
                // assertion throw when Volley builds the body.
                parameters["token"] = SessionManager(this@MyProfileActivity).keyToken!!
                parameters["user_id"] = SessionManager(this@MyProfileActivity).keyUserId!!
                return parameters
            }
        }

        // The tag marks this request in the shared queue so it can be matched by tag.
        stringRequest.tag = "Order-Subscription"
        // Each attempt may wait up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        requestQueue.add(stringRequest)
    }

    override fun onClick(v: View?) {
        // A null view would throw here; ids not listed below do nothing.
        when (v!!.id) {
            R.id.home -> {
                startActivity(Intent(this@MyProfileActivity, DashboardActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                finish()
            }
            // Shopping and patrikaView open the same activity and differ only in the FLAG extra,
            // "1" or "2".
            R.id.shopping -> {
                val intent = Intent(this@MyProfileActivity, ShoppingActivity::class.java)
                intent.putExtra("FLAG","1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                finish()
            }
            R.id.patrikaView -> {
                val intent = Intent(this@MyProfileActivity, ShoppingActivity::class.java)
                intent.putExtra("FLAG","2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                finish()
            }
            R.id.donation -> {
                startActivity(Intent(this@MyProfileActivity, DonationActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                finish()
            }
        }
    }
}
