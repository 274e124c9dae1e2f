/*
 * Shows a read-only list of OrderPojo rows. Each row shows the order id, the product name, a
 * quantity-times-price label and a product image loaded with Glide. Rows have no click handling.
 */
package com.galrito.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.model.OrderPojo
import com.udbodhan.rkm.R

class DetailOrderAdapter(private var list: ArrayList<OrderPojo>, private var context: Context) :
    RecyclerView.Adapter<DetailOrderAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var cardView: CardView = view.findViewById(R.id.cardView)
        var content: TextView = view.findViewById(R.id.content)
        var price: TextView = view.findViewById(R.id.showPrice)
        var orderId: TextView = view.findViewById(R.id.orderId)
        var imageView: ImageView = view.findViewById(R.id.imageView)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_orders_details,
                parent,
                false
            )
        return MyViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val pojo = list[position]


        // For example, order_id "1024" is shown as "Order Id : #1024".
        holder.orderId.text = "Order Id : #" + pojo.order_id


        holder.content.text = pojo.name
        // Only text is built here and nothing is multiplied: quantity 2 and product_price 150
        // display as "2 X ₹150".
        holder.price.text = "${pojo.quantity} X ₹${pojo.product_price}"


        // Glide gets the Context directly here, so this adapter needs no Activity cast.
        Glide.with(context).load(pojo.product_url).into(holder.imageView)


    }

    override fun getItemCount(): Int {
        return list.size
    }
}
