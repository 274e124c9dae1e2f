/*
 * Binds intro slides into view_pager_landing pages, each showing an image loaded with Glide and
 * two lines of text. The constructor list is stored in slides, which both binding and the item
 * count read. Because slides refers to the caller's list and is not a copy, changes the caller
 * makes to that list show up here after a refresh.
 */
package com.galrito.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galrito.model.SliderPojo
import com.udbodhan.rkm.R

class IntroImageAdapter(list: ArrayList<SliderPojo>, private var context: Context) :
    RecyclerView.Adapter<IntroImageAdapter.MyViewHolder>() {

    /**
     * Looks up the image and both text views once per inflated page, so binding does not search
     * the view tree again.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.imageNew)
        val txt1: TextView = itemView.findViewById(R.id.txt1)
        val txt2: TextView = itemView.findViewById(R.id.txt2)
    }

    // Appends the current items to the list once more and refreshes
    private val runnable = Runnable {
        slides.addAll(slides)
        notifyDataSetChanged()
    }

   private var slides : ArrayList<SliderPojo>
    init {
        slides = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_pager_landing,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Positions run from 0 to slides.size - 1, matching getItemCount.
        val model=slides[position]
        Glide.with(context).load(model.image)
            .into(holder.image)
        holder.txt2.text=model.msg2
        holder.txt1.text=model.msg1

    }

    override fun getItemCount(): Int {
       return slides.size;
    }
}
