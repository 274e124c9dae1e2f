/*
 * Lists BlogsPojo posts with title, image and a reformatted publish date. Tapping a row opens
 * BlogDetailsActivity with the post's id under the "ID" key. The item layout is picked when a
 * holder is created, from the hosting Activity's class name, so both layouts must contain the same
 * view ids.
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
import com.galrito.activity.BlogDetailsActivity
import com.galrito.model.BlogsPojo
import com.udbodhan.rkm.R

import java.text.SimpleDateFormat

class BlogAdapter(
    private var list: List<BlogsPojo>,
    private val context: Context
) : RecyclerView.Adapter<BlogAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var time: TextView = view.findViewById(R.id.time)
        var blog: TextView = view.findViewById(R.id.blog)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // The "view all" screen uses a different item layout
        val name = (context as Activity).localClassName
        val holder: MyViewHolder
        if(name.contains("ViewAllBlogsActivity")) {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_blogs2, parent, false)
            holder = MyViewHolder(itemView)
        } else {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_blogs, parent, false)
            holder = MyViewHolder(itemView)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val getModel: BlogsPojo = list.get(position)

        // The stored date must match this pattern exactly in its fields, or parse throws
        // ParseException and the bind fails.
        var date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(getModel.date)
        // Uses the device's default locale, so the abbreviated month name follows the device
        // language.
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy")
        val formattedDate  = simpleDateFormat.format(date!!)

        holder.time.text = formattedDate
        holder.blog.text = getModel.post_title
        Glide.with(context as Activity).load(getModel.url).into(holder.image)

        // A listener is set on every bind, so a recycled row always opens the post it currently
        // shows.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, BlogDetailsActivity::class.java)
            // Only the id is passed; the details screen is expected to read it under this key.
            intent.putExtra("ID", getModel.id)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
