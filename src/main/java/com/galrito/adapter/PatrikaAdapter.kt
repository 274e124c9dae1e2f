/*
 * Lists patrika entries, each with a title, a date and a cover image loaded into the row.
 * filterList swaps the list that getItemCount and onBindViewHolder read, then redraws every row,
 * so a filtered list shows at once. Tapping a row opens a web view screen and passes it the
 * entry's epub file. The context must be an Activity, because it is cast to one for image loading
 * and the transition.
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
import com.galrito.WebViewEpbActivity
import com.galrito.model.PatrikaPojo
import com.udbodhan.rkm.R

class PatrikaAdapter(
    private var list: List<PatrikaPojo>,
    private var context: Context
) :
    RecyclerView.Adapter<PatrikaAdapter.MyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_patrika, parent, false)

        return MyViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: PatrikaAdapter.MyViewHolder,
        position: Int
    ) {

        val patrika = list[position]
        holder.title.text = patrika.title
        holder.date.text = patrika.date

        // Loading into a recycled ImageView replaces any earlier request on that view, so a reused
        // row does not show the previous entry's cover.
        Glide.with(context as Activity).load(patrika.image)
            .into(holder.image)



        holder.itemView.setOnClickListener {

            val intent = Intent(context, WebViewEpbActivity::class.java)
            // The web view screen must read the file under the same "VAL" key.
            intent.putExtra("VAL", patrika.epub_file)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(
                R.anim.left_enter,
                R.anim.right_out
            )

        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The adapter keeps the caller's list object itself, not a copy. notifyDataSetChanged then
     * rebinds every visible row against the new list.
     */
    fun filterList(filterdNames: ArrayList<PatrikaPojo>) {
        this.list = filterdNames
        notifyDataSetChanged()
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var image: ImageView = itemView.findViewById(com.hbb20.R.id.image)
        var cardView: CardView = itemView.findViewById(R.id.cardView)


        var date: TextView = itemView.findViewById(R.id.date)
        var title: TextView = itemView.findViewById(com.hbb20.R.id.title)


    }


}
