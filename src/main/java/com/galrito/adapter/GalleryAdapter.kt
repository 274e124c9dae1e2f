/*
 * Shows at most four gallery images as cards a quarter of the screen wide, and opens a full-image
 * popup when one is tapped. Each bind reads the display width, sizes the card, loads the item URL
 * with Glide and sets the click listener. The context must be an Activity, because binding casts
 * it to one.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galrito.dialogs.ImagePopup
import com.galrito.model.GalleryPojo
import com.udbodhan.rkm.R

class GalleryAdapter(
    private var list: List<GalleryPojo>,
    private var context: Context
) :
    RecyclerView.Adapter<GalleryAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_gallery,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        // With 10 items this shows 4, with 3 items it shows 3, and an empty list shows none.
        return if (list.size > 4) 4
        else list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val galleryPojo = list[position]
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager
            .defaultDisplay
            .getMetrics(displayMetrics)
        // This is integer division, so a 1080-pixel display gives 270-pixel cards and four of them
        // fit across.
        val width = displayMetrics.widthPixels / 4
        holder.cardView.layoutParams.width = width
        Glide.with(context as Activity)
            .load(galleryPojo.url)
            .into(holder.image)
        // The popup gets the same URL the thumbnail was loaded from.
        holder.itemView.setOnClickListener { ImagePopup(context as Activity).showDialog(galleryPojo.url) }
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
    }
}
