/*
 * Binds a list of gallery entries to cards that show a Glide-loaded image, a title and a
 * reformatted date. Tapping a card opens MediaGalleryActivity with three extras (the tapped entry,
 * the whole list and the tapped index), then plays a slide transition. The context must be an
 * Activity, both for the image load and for the transition.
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
import com.galrito.activity.MediaGalleryActivity
import com.galrito.model.GalleryPojo2
import com.udbodhan.rkm.R

import java.io.Serializable
import java.text.SimpleDateFormat

class AllGalleryAdapter(private var list: List<GalleryPojo2>, private var context: Context) : RecyclerView.Adapter<AllGalleryAdapter.MyViewHolder>() {

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image = view.findViewById<ImageView>(R.id.image)
        var cardView = view.findViewById<CardView>(R.id.cardView)
        var text = view.findViewById<TextView>(R.id.text)
        var time = view.findViewById<TextView>(R.id.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_gallery2, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val selectedModel = list.get(position)
        // The stored date must match yyyy-MM-dd HH:mm:ss or parse throws. It is shown as a
        // two-digit day, a short month name in the default locale and a four-digit year.
        val sourceFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = sourceFormat.parse(selectedModel.date)
        val format2 = SimpleDateFormat("dd MMM yyyy")
        val completed = format2.format(date)
        holder.text.setText(selectedModel.post_title)
        holder.time.setText(completed)

        Glide.with(context as Activity)
                .load(selectedModel.url)
                .into(holder.image)

        holder.itemView.setOnClickListener {
            val intent = Intent(context, MediaGalleryActivity::class.java)
            intent.putExtra("VAL", selectedModel as Serializable)
            // This cast only holds if the list given to the constructor really is an ArrayList,
            // which also makes it Serializable for the extra.
            intent.putExtra("LIST", list as ArrayList<GalleryPojo2>)
            intent.putExtra("POS", position)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
