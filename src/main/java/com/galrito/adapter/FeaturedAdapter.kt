/*
 * Shows featured books as cards with a title, a rupee price and a Glide-loaded image. Tapping a
 * card opens BookDetailsActivity for that book, passing its id as an Intent extra and playing a
 * slide transition. Both the Glide call and the transition cast context to Activity, so the
 * adapter must be built with an Activity.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.activity.BookDetailsActivity
import com.galrito.model.FeaturedBookPojo
import com.udbodhan.rkm.R

class FeaturedAdapter(private var list: List<FeaturedBookPojo>, private var context: Context) :
    RecyclerView.Adapter<FeaturedAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var content: TextView = view.findViewById(R.id.content)
        var price: TextView = view.findViewById(R.id.showPrice)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_feature,
                parent,
                false
            )
        return MyViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val pojo = list[position]

        holder.content.text = pojo.post_title


        // For example, price "199" is shown as "₹199".
        holder.price.text = "₹" + pojo.price

        // The cast throws ClassCastException if context is not an Activity.
        Glide.with(context as Activity).load(pojo.url).into(holder.image)

        holder.itemView.setOnClickListener {
            val intent = Intent(context, BookDetailsActivity::class.java)
            // The book is identified to BookDetailsActivity only by pojo.id under the extra key
            // "ID".
            intent.putExtra("ID", pojo.id)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)

        }

    }


    /**
     * The count follows the list given to the constructor, which this adapter never replaces.
     */
    override fun getItemCount(): Int {
        return list.size
    }

}
