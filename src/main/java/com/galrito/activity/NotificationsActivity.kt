/*
 * Lists notifications either from the intent or from a POST fetch, and posts read updates back to
 * the server. The activity is the adapter's click callback. An unread item is opened only from the
 * success handler of its read update. A read item opens after a 500 ms delay. arrayList is the
 * shared state: the fetch replaces it and the read update changes its flags, and each then calls
 * setAdapter, which must follow every change so the list and the visibility rules match the data.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.adapter.AllNotificationAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.NotificationPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_notifications.*
import org.json.JSONObject

/**
 * Lists the notifications passed in under "DATA", or the user's from the server when none are.
 * An unread one is marked read on the server before its details screen opens.
 */
class NotificationsActivity : AppCompatActivity(), AllNotificationAdapter.MarkRead {

    /**
     * Must be assigned before setAdapter first runs; onCreate does this before its first call.
     */
    lateinit var arrayList: ArrayList<NotificationPojo>

    /* Loading Dialog */
    val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // The cast is unchecked. "DATA" holds an ArrayList<NotificationPojo>; the push
        // notification's tap sends none, and then the user's list comes from the server.
        @Suppress("UNCHECKED_CAST")
        arrayList = intent.getSerializableExtra("DATA") as? ArrayList<NotificationPojo> ?: ArrayList()

        // Runs at once, so with no "DATA" extra the empty list shows the noNotice view until the
        // fetch answers.
        setAdapter()
        // Tests only whether the key exists. An extra that is present but fails the cast gives an
        // empty list and no fetch.
        if (!intent.hasExtra("DATA")) {
            loadingDialog.showDialog()
            val stringRequest = object : StringRequest(Method.POST, Constants.ROOT_URL + "custom/notifications",
                Response.Listener<String> { response ->
                    loadingDialog.hideDialog()
                    val obj = JSONObject(response)
                    // Any status other than 1 shows the toast and leaves the current list on
                    // screen.
                    if (obj.getInt("status") == 1) {
                        // The TypeToken keeps the element type, so Gson builds NotificationPojo
                        // objects rather than generic maps.
                        arrayList = Gson().fromJson(obj.getJSONArray("result").toString(), object : TypeToken<ArrayList<NotificationPojo>>() {}.type)
                        setAdapter()
                    } else {
                        toast(this, "Unable to fetch data!")
                    }
                },
                Response.ErrorListener {
                    loadingDialog.hideDialog()
                    toast(this, it.toString())
                }
            ) {
                // Volley calls this when it builds the body. The !! throws if the session has no
                // token or user id stored.
                override fun getParams(): Map<String, String> = hashMapOf(
                    "token" to SessionManager(this@NotificationsActivity).keyToken!!,
                    "user_id" to SessionManager(this@NotificationsActivity).keyUserId!!
                )
            }
            RequestQueueSingleton.getInstance(this).requestQueue.add(stringRequest)
        }

        markRead.setOnClickListener {
            // With type "all", setReadNotification never reads this notification: the request
            // sends type instead of an id, and no details screen opens.
            setReadNotification("all", NotificationPojo("", "", "", "", "","" ))
        }

    }

    /**
     * Builds a new layout manager and adapter on every call rather than refreshing the old one.
     * Hiding markRead for an empty list means "mark all" cannot be sent with nothing shown.
     */
    private fun setAdapter() {
        val layoutManager = LinearLayoutManager(this)
        notificationRecycler.layoutManager = layoutManager
        notificationRecycler.setHasFixedSize(true)
        val adapter = AllNotificationAdapter(arrayList, this, this)
        notificationRecycler.adapter = adapter

        if (arrayList.isEmpty()) {
            notificationRecycler.visibility = View.GONE
            markRead.visibility = View.GONE
            noNotice.visibility = View.VISIBLE
        } else {
            notificationRecycler.visibility = View.VISIBLE
            markRead.visibility = View.VISIBLE
            noNotice.visibility = View.GONE
        }
    }

    /**
     * is_read is compared as text. Only "0" counts as unread; any other value, including an empty
     * one, opens the details directly.
     */
    override fun onNotificationClick(notification: NotificationPojo) {
        if (notification.is_read == "0") {
            setReadNotification("", notification)
        } else {
            Handler().postDelayed({
                val intent = Intent(this, NotificationDetailsActivity::class.java)
                intent.putExtra("VAL", notification)
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }, 500)
        }
    }

    // --------------------------------------------------- // Update Notification as Read
    private fun setReadNotification(type: String, notification: NotificationPojo) {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url: String = Constants.ROOT_URL + "custom/updateNotification"

        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                loadingDialog.hideDialog()
                val obj = JSONObject(response)
                if (obj.getInt("status") == 1) {

                    // "all" flips every local flag, a single update only its own. setAdapter then
                    // rebuilds the adapter and re-applies the empty or non-empty visibility.
                    if (type == "all") {
                        for (index in arrayList.indices) {
                            arrayList[index].is_read = "1"
                        }
                    } else notification.is_read = "1"

                    setAdapter()

                    // Move to next screen; "all" has no single item to show
                    if (type != "all") Handler().postDelayed({
                        val intent = Intent(this, NotificationDetailsActivity::class.java)
                        intent.putExtra("VAL", notification)
                        startActivity(intent)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }, 500)

                } else {
                    toast(this, "Unable to fetch data!")
                }
            },
            Response.ErrorListener {
                loadingDialog.hideDialog()
                toast(this, it.toString())
            }
        ) {
            // Sends either type or notification_id, never both, and always sends token and
            // user_id.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                if (type == "all") {
                    params["type"] = type
                } else {
                    params["notification_id"] = notification.id.toString()
                }
                params["token"] = SessionManager(this@NotificationsActivity).keyToken!!
                params["user_id"] = SessionManager(this@NotificationsActivity).keyUserId!!
                return params
            }
        }

        // The tag lets these requests be found or cancelled in the shared queue by name.
        stringRequest.tag = "UpdateNotification"
        // The backoff multiplier is 1, so the first attempt times out at 30 s and the retry is
        // given 60 s (30000 + 30000 × 1).
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000, // 30sec
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, // 1 time
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }
}
