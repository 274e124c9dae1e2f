/*
 * Shows main-page slider images as cards four fifths of the screen wide. Each bind loads the
 * item's image with Glide and then resizes its card from the display width, read through the
 * Activity window manager. The context passed in must therefore be an Activity.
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
import com.galrito.model.MainSliderPojo
import com.udbodhan.rkm.R

class MainPageSliderAdapter(private var context: Context, private var list: List<MainSliderPojo>) :
    RecyclerView.Adapter<MainPageSliderAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_slider,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val mainSliderPojo = list[position]
        Glide.with(context)
            .load(mainSliderPojo.image)
            .into(holder.image)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager
            .defaultDisplay
            .getMetrics(displayMetrics)
        // 8 / 10 gives the same ratio as the 4 / 5 used by the inspiration slider, so a 1080-pixel
        // display gives 864-pixel cards.
        val width = displayMetrics.widthPixels * 8 / 10
        // The width is set on every bind because a recycled holder keeps whatever width the layout
        // or an earlier bind left on it.
        holder.cardView.layoutParams.width = width
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
    }
}
