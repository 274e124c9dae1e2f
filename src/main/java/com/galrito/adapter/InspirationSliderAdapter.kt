/*
 * Binds inspiration posts into cards that show an image, a title and body text, with every card
 * set to four fifths of the screen width. Each bind loads the image URL with Glide, measures the
 * display through the Activity window manager, and then fills the text views. Every item in the
 * list is shown, and the context must be an Activity for the cast to succeed.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galrito.model.InspirationPojo
import com.udbodhan.rkm.R

class InspirationSliderAdapter(
    private var context: Context,
    private var list: List<InspirationPojo>
) :
    RecyclerView.Adapter<InspirationSliderAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_inspiration_slider,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val inspirationPojo = list[position]
        Glide.with(context)
            .load(inspirationPojo.url)
            .into(holder.image)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager
            .defaultDisplay
            .getMetrics(displayMetrics)
        // Multiplying before dividing keeps integer precision: 1080 * 4 / 5 = 864 pixels.
        val width = displayMetrics.widthPixels * 4 / 5
        holder.cardView.layoutParams.width = width
        holder.tvTitle.text = list[position].post_title
        // Html.fromHtml parses the markup and toString drops its styling, so tags such as <b>
        // disappear and only the text is shown.
        holder.tvContent.text = Html.fromHtml(list[position].content).toString()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var tvContent: TextView = view.findViewById(R.id.tvContent)
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var cardView: CardView = view.findViewById(R.id.cardView)
    }
}
