/*
 * Lists subscription plans from a JSON string passed in the "VAL" extra; no network request is
 * made. onCreate checks connectivity once and parses only when it is available. The toolbar, the
 * back arrow and system back all clear the task, and the last two open the dashboard first.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.SubscriptionAdapter
import com.galrito.main_mvp.DashboardActivity
import com.galrito.model.SubscriptionPojo
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.snackbar
import kotlinx.android.synthetic.main.activity_patrika_subscription_page.*
import org.json.JSONObject

class PatrikaSubscriptionPageActivity : AppCompatActivity() {

    private var network = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrika_subscription_page)

        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        // Unlike iv_back and onBackPressed, this closes the task without starting the dashboard.
        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finishAffinity()
        }

        if(network) {
            getSubscriptionData()
        } else {
            snackbar(
                toolbar,
                getString(R.string.network_error)
            )
        }

        iv_back.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    DashboardActivity::class.java
                )
            )
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finishAffinity()
        }
    }


    /**
     * Replaces the normal back-stack pop. It always opens the dashboard and clears the activities
     * below this one in the task.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, DashboardActivity::class.java))
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
        finishAffinity()
    }


    /**
     * Expects {"status":1,"result":{"subscription":[...]}}. data!!, JSONObject and getInt sit
     * outside the try, so a missing extra, malformed JSON or an absent status throws here. Any
     * other status leaves the list blank without a message.
     */
    private fun getSubscriptionData() {
        val data = intent.getStringExtra("VAL")
        val jsonObject = JSONObject(data!!)
        if (jsonObject.getInt("status") == 1) {
            try {
                val subscription = jsonObject.getJSONObject("result").getJSONArray("subscription")
                // An empty array installs no adapter, so the recycler stays blank.
                if (subscription.length() != 0) {
                    val subsList: ArrayList<SubscriptionPojo> = Gson().fromJson(
                        subscription.toString(),
                        object : TypeToken<ArrayList<SubscriptionPojo>?>() {}.type
                    )

                    subsRecycler.layoutManager =
                        LinearLayoutManager(this)
                    subsRecycler.setHasFixedSize(true)

                    //setting adapter
                    val adapter =
                        SubscriptionAdapter(subsList, this)
                    subsRecycler.adapter = adapter
                }
            } catch (e: Exception) {
                // Parse failures inside the try are only logged, and the screen stays empty.
                Log.d("TEST", e.toString())
            }
        }
    }

}
