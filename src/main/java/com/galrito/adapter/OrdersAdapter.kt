/*
 * Shows book orders as cards in a RecyclerView. Each card shows the order id, a fixed label and
 * the total after a rupee sign. onCreateViewHolder inflates a row and MyViewHolder looks up its
 * views once. onBindViewHolder fills those views for a position and sets the card width from the
 * screen width. Tapping a row opens the order details screen with the order's items and plays a
 * slide transition. The context must be an Activity, because it is cast to one for the display
 * size and the transition.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.activity.DetailsOrdersActivity
import com.galrito.model.BookOrder
import com.udbodhan.rkm.R
import java.io.Serializable

class OrdersAdapter(private var list: ArrayList<BookOrder>,private var context: Context) : RecyclerView.Adapter<OrdersAdapter.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersAdapter.MyViewHolder {
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_orders2, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: OrdersAdapter.MyViewHolder, position: Int) {

        // The position comes from RecyclerView and lies between 0 and getItemCount() minus 1.
        val order = list[position]

        holder.orderId.text="Order Id : #${order.order_id}"
        holder.content.text="Book Order"
        holder.price.text = "₹" + order.orderTotal

        // Example: on a screen 1080 px wide the card is 1080 * 3 / 5 = 648 px. The multiplication
        // runs first, so the integer division does not turn 3/5 into zero.
        val displaymetrics =
            DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay
            .getMetrics(displaymetrics)

        // Card takes three fifths of the screen width
        val width = displaymetrics.widthPixels * 3 / 5
        holder.cardView.layoutParams.width = width

        holder.itemView.setOnClickListener {

            val intent = Intent(context, DetailsOrdersActivity::class.java)
            // The cast throws if items is not Serializable, and the details screen must read the
            // extra under the same "ORDERS" key.
            intent.putExtra("ORDERS",order.items as Serializable)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(
                R.anim.left_enter,
                R.anim.right_out
            )
        }


    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * These lookups run once per inflated row and are reused each time the row is rebound.
         */
        var cardView: CardView = itemView.findViewById(R.id.cardView)
        var content: TextView =itemView.findViewById(com.razorpay.R.id.content)
        var price: TextView =itemView.findViewById(R.id.showPrice)
        var orderId: TextView =itemView.findViewById(R.id.orderId)

    }
}
