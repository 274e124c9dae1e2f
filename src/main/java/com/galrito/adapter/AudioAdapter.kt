/*
 * Shows a list of AudioPojo items as cards with title, duration, plain-text description, a
 * Glide-loaded image and play/pause buttons. Tapping play or pause swaps the buttons' visibility
 * at once, then bindData stores the playing flag on the list item and passes the item and flag to
 * the OnCLickItem listener. All holders share lastSelectedPosition, which records the last row
 * tapped. When a different row is tapped, the previous row is rebound, so initBind shows play on
 * it again.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.model.AudioPojo
import com.udbodhan.rkm.R

class AudioAdapter(
    private var list: List<AudioPojo>,
    private val listner: OnCLickItem,
    private val context: Context
) : RecyclerView.Adapter<AudioAdapter.MyViewHolder>() {
    /**
     * Position of the most recently tapped row, shared by every holder; -1 means nothing has been
     * tapped yet, and then initBind shows play on all rows.
     */
    private var lastSelectedPosition = -1

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var desc: TextView = view.findViewById(R.id.desc)
        var time: TextView = view.findViewById(R.id.time)
        var play: ImageView = view.findViewById(R.id.play)
        var pause: ImageView = view.findViewById(R.id.pause)
        var contentLayout: LinearLayout = view.findViewById(R.id.contentLayout)

        fun bindData(item: AudioPojo, playing: Boolean) {
            // The flag is written into the backing item rather than kept in the view, so initBind
            // reads it from the list when this row is rebound after recycling.
            list[adapterPosition].playing = playing
            // Refresh the previously selected row so its play/pause state is reset
            if (lastSelectedPosition != adapterPosition) {
                // Must run before the assignment below so that the old row is the one refreshed;
                // e.g. tapping row 3 while row 1 was selected rebinds row 1, whose initBind then
                // falls to the else branch and shows play.
                notifyItemChanged(lastSelectedPosition)
                lastSelectedPosition = adapterPosition
            }
            // The listener gets true from the play button and false from the pause button; acting
            // on playback is left to the caller.
            listner.onItemCLick(item, playing)
        }

        /**
         * Pause shows only on the selected row while it plays. After pause is tapped, the row stays
         * selected, but a rebind of that row shows play.
         */
        fun initBind() {
            if (lastSelectedPosition == -1) {
                play.visibility = View.VISIBLE
                pause.visibility = View.GONE
            } else if (lastSelectedPosition == adapterPosition && list[adapterPosition].playing) {
                play.visibility = View.GONE
                pause.visibility = View.VISIBLE
            } else {
                play.visibility = View.VISIBLE
                pause.visibility = View.GONE
            }
        }
    }

    /**
     * Callback supplied by the owner, invoked on every play or pause tap with the tapped item.
     */
    interface OnCLickItem {
        fun onItemCLick(obj: AudioPojo, status: Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_audios, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val getModel: AudioPojo = list.get(position)

        holder.tvTitle.text = getModel.title
        holder.time.text = getModel.duration
        // The description holds HTML; fromHtml parses it and toString keeps only the text,
        // dropping styling.
        holder.desc.text =  Html.fromHtml(getModel.description).toString()

        // The cast requires the adapter to be built with an Activity context, else it throws
        // ClassCastException.
        Glide.with(context as Activity).load(getModel.image).into(holder.image)

        // Runs on every bind because a recycled holder keeps the button visibility of whatever row
        // it showed before.
        holder.initBind()

        holder.play.setOnClickListener(
            View.OnClickListener {
                holder.play.visibility = View.GONE
                holder.pause.visibility = View.VISIBLE
                holder.bindData(getModel, true)
            })
        holder.pause.setOnClickListener(
            View.OnClickListener {
                holder.play.visibility = View.VISIBLE
                holder.pause.visibility = View.GONE
                holder.bindData(getModel, false)
            })
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
