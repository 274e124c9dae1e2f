/*
 * Shows AudioPojo items as horizontal cards with title, plain-text description and a Glide-loaded
 * image. Each card's width is set to 80% of the screen width on every bind. Tapping any card opens
 * MusicLibraryActivity with a slide transition.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import com.galrito.activity.MusicLibraryActivity
import com.galrito.model.AudioPojo
import com.udbodhan.rkm.R

class AudioAdapter2(
    private var list: List<AudioPojo>,
    private val context: Context
) : RecyclerView.Adapter<AudioAdapter2.MyViewHolder>() {
    private var lastSelectedPosition = -1

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var desc: TextView = view.findViewById(R.id.desc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_audios2, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val getModel: AudioPojo = list.get(position)
        holder.tvTitle.text = getModel.title
        holder.desc.text =  Html.fromHtml(getModel.description).toString()

        // Context must be an Activity here and for the window manager below, or the cast throws.
        Glide.with(context as Activity).load(getModel.image).into(holder.image)

        // Each card takes 80% of the screen width
        val metrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(metrics)
        // Multiplying before dividing keeps integer precision: a 1079 px screen gives 1079*8/10 =
        // 863, whereas 1079/10*8 would give 856.
        val width = (metrics.widthPixels * 8)/10
        holder.cardView.layoutParams.width = width

        holder.cardView.setOnClickListener {
            // The intent carries no extras, so the library screen opens the same way whichever
            // card is tapped.
            context.startActivity(Intent(context, MusicLibraryActivity::class.java))
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
