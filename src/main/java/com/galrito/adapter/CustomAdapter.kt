/*
 * Shows MyItem rows, each with an icon and a name, from an ArrayList, and reports row taps by
 * position through OnCLickItem. Binding also styles rows by position: the last row gets red text
 * and the row at position 3 is collapsed. The constructor parameters are copied into private
 * fields by the init block at the end of the class.
 */
package com.galrito.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galrito.model.MyItem
import com.udbodhan.rkm.R

class CustomAdapter(
    context: Context,
    listdata: ArrayList<MyItem>,
    listner: OnCLickItem
) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {
    private val listdata: ArrayList<MyItem>
    private val listner: OnCLickItem
    private val context: Context

    /**
     * Receives the adapter position captured when the row was bound, not a MyItem.
     */
    interface OnCLickItem {
        fun onClick(position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem: View = layoutInflater.inflate(R.layout.list_view_item_type2, parent, false)
        return ViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.setText(listdata.get(position).name)
        // image holds a drawable resource id, which is passed straight to setImageResource.
        holder.imageView.setImageResource(listdata.get(position).image)
        // The position is captured at bind time, so a click reports the index the row had when it
        // was last bound.
        holder.itemView.setOnClickListener { listner.onClick(position) }
        // The last row is drawn with red text; a recycled holder gets the layout's colour back.
        if (position == listdata.size - 1) {
            holder.textView.setTextColor(Color.RED)
        } else holder.textView.setTextColor(ContextCompat.getColor(context, R.color.textDark))

        // The item at position 3 is hidden
        if (position == 3) {
            holder.itemView.visibility = View.GONE
            // A zero-size layout param is set as well as GONE, so the row takes up no space in the
            // list.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
        } else {
            // Visibility and full-width layout params are restored because a recycled holder may
            // last have been bound at position 3.
            holder.itemView.visibility = View.VISIBLE
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun getItemCount(): Int {
        return listdata.size
    }

    /**
     * Nested rather than inner, so it holds no adapter reference; it looks up the icon and text
     * views once per inflated row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView
        var textView: TextView

        init {
            imageView = itemView.findViewById<View>(R.id.icon) as ImageView
            textView = itemView.findViewById<View>(R.id.text) as TextView
        }
    }



    /**
     * The fields at the top have no initializers, so this block must assign them.
     */
    init {
        this.listdata = listdata
        this.listner = listner
        this.context = context
    }
}
