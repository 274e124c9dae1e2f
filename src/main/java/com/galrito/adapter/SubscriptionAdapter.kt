/*
 * Shows a list of subscription orders as cards and can ask the server whether the user has a
 * subscription page to view. Each card shows the order id, name, duration with delivery medium,
 * and total in rupees, plus an image loaded with Glide. Tapping a card opens PatrikaActivity with
 * that order's id. getHtmlView posts the session's token and user id, then opens the returned page
 * URL in WebViewEpbActivity. The lazily created loadingDialog stays visible while that request is
 * in flight.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.galrito.WebViewEpbActivity
import com.galrito.activity.PatrikaActivity
import com.galrito.healper.SessionManager
import com.galrito.model.SubscriptionPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.udbodhan.rkm.R

import java.util.HashMap

import org.json.JSONObject

/**
 * The context must be an Activity, because binding and click handling cast it to one.
 */
class SubscriptionAdapter(private var list:List<SubscriptionPojo>, private var context:Context):RecyclerView.Adapter<SubscriptionAdapter.MyViewHolder>() {
    /**
     * Looks up each child view once per holder; the non-null assertions make a layout missing any
     * of these ids fail when the holder is created.
     */
    inner class MyViewHolder(view: View):RecyclerView.ViewHolder(view){
        var image = view.findViewById<ImageView>(R.id.image)!!
        var cardView = view.findViewById<CardView>(R.id.cardView)!!
        var content = view.findViewById<TextView>(R.id.content)!!
        var price = view.findViewById<TextView>(R.id.showPrice)!!
        var orderId = view.findViewById<TextView>(R.id.orderId)!!
        var type = view.findViewById<TextView>(R.id.type)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_orders,parent,false))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val subscription = list[position]
        holder.orderId.text = "Order Id : #${subscription.order_id}"
        holder.content.text = subscription.name
        holder.type.text = "${subscription.subscription_duration} (${subscription.deliverymedium})"
        holder.price.text = "\u20B9${subscription.orderTotal}"

        // Reads the current screen size on every bind so that each card is 90% of the display
        // width.
        val displayMetrics = DisplayMetrics()
        (context as Activity)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Multiplying before dividing keeps integer precision: 1079 px gives 1079*9/10 = 971,
        // while 1079/10*9 would give 963.
        val width = displayMetrics.widthPixels * 9 / 10
        holder.cardView.layoutParams.width = width

        Glide.with(context as Activity).load(subscription.product_url).into(holder.image)
        // The lambda captures this position's subscription, so a recycled holder gets a new
        // listener with the new order id on each bind.
        holder.itemView.setOnClickListener{
            val i = Intent(context, PatrikaActivity::class.java)
            i.putExtra("order_id", subscription.order_id)
            context.startActivity(i)
            (context as Activity)!!.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    /**
     * Shows the loading dialog, then queues a POST request; both the success and error listeners
     * hide the dialog again.
     */
    private fun getHtmlView(){
        val volleyRequestQueue = RequestQueueSingleton.getInstance(context)!!.requestQueue
        loadingDialog!!.showDialog()
        val url = Constants.ROOT_URL + "custom/gethtmlViewPage"
        val stringRequest: StringRequest = object : StringRequest(
                Method.POST, url,
                Response.Listener { response ->
                    Log.d("RESULT#1", response)
                    loadingDialog!!.hideDialog()
                    try {
                        // Strips the server's wrapping. For example,
                        // "{\"user_has_subscription\":true}" with its outer quotes loses its
                        // backslashes and then its first and last characters, which leaves plain
                        // JSON.
                        var result =
                            response.trim { it <= ' ' }
                        result = result.replace("\\", "")
                        result = result.substring(1, result.length - 1)
                        val jsonObject = JSONObject(result)
                        // A missing key or a non-JSON body throws here and ends in the catch
                        // branch's toast, so the two toasts tell a false flag apart from a parse
                        // failure.
                        if (jsonObject.getBoolean("user_has_subscription")){
                            val i = Intent(context, WebViewEpbActivity::class.java)
                            i.putExtra("VAL", jsonObject.getString("view_page_url"))
                            context.startActivity(i)
                            (context as Activity)!!.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                        }else{
                            Toast.makeText(context,"Something went wrong!",Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        Toast.makeText(context,"Something went wrong!!!",Toast.LENGTH_SHORT).show()
                    }
                }, Response.ErrorListener {
            loadingDialog!!.hideDialog()
        }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String,String> {
                val stringMap: MutableMap<String, String> =
                        HashMap()
                // A SessionManager value of null fails the assertion while the request is being
                // built.
                stringMap["api_token"] = SessionManager(this@SubscriptionAdapter.context!!).getKeyToken()!!
                stringMap["user_id"] = SessionManager(this@SubscriptionAdapter.context!!).getKeyUserId()!!
                return stringMap
            }
        }
        stringRequest.tag = "GetHtmlViewPage"
        val retryPolicy =
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        stringRequest.retryPolicy = retryPolicy
        volleyRequestQueue.add(stringRequest)
    }

    /**
     * Built on first use, so it takes the adapter's context, which must be able to host a dialog.
     */
    private val loadingDialog by lazy {
        LoadingDialog(context)
    }
}
