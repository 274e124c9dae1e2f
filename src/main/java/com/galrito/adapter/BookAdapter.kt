/*
 * Shows BookPojo items with title, price and cover image, and tapping a row opens
 * BookDetailsActivity with the book id under the "ID" key. filterList replaces the displayed list,
 * for example with a search result, and redraws every row.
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
import com.galrito.model.BookPojo
import com.udbodhan.rkm.R

import java.util.ArrayList

class BookAdapter(
    private var list: List<BookPojo>,
    private val context: Context
) : RecyclerView.Adapter<BookAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var price: TextView = view.findViewById(R.id.showPrice)
        var title: TextView = view.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_book, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val getModel: BookPojo = list.get(position)

        holder.title.text = getModel.post_title
        // The price string is appended to the currency symbol as it is, with no number formatting.
        holder.price.text = "\u20b9" + getModel.price
        Glide.with(context as Activity).load(getModel.url).into(holder.image)

        // Set per bind so the click always uses the model for the row's current position.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, BookDetailsActivity::class.java)
            intent.putExtra("ID", getModel.id)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Stores the given list by reference and rebinds all rows, since no diff is computed; an empty
     * list leaves the view blank.
     */
    fun filterList(filterdNames: ArrayList<BookPojo>) {
        this.list = filterdNames
        notifyDataSetChanged()
    }

}
