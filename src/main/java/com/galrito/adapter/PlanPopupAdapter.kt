/*
 * Shows plans in a popup as a single-choice list drawn with two radio images per row.
 * lastSelectedPosition is the shared state. bind shows the selected image only on that row. A
 * click marks the tapped row, refreshes the row selected before, stores the new position and
 * reports the plan name and type through OnItemClick. Each position gets its own view type, so
 * holders are not reused across positions.
 */
package com.galrito.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrito.model.PlanPojo
import com.galrito.utils.capitalizeString
import com.udbodhan.rkm.R

/**
 * type is passed back unchanged with every selection.
 */
class PlanPopupAdapter(private var myList: ArrayList<PlanPojo>, private var context: Context,

                        private var type: String,
                        // -1 means no item is selected
                        private var lastSelectedPosition: Int,
                        private var listner: OnItemClick
) :
    RecyclerView.Adapter<PlanPopupAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_popup, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val plan = myList[position]

        // The row's tag holds its position.
        holder.itemView.tag = position

        holder.tvListitem.text = plan.name.capitalizeString()

        holder.bind()

    }

    override fun getItemCount(): Int {
        return myList.size
    }

    /**
     * Item ids equal positions, so an item's id changes if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()

    }

    /**
     * Returning the position makes each row its own view type, so RecyclerView inflates every row
     * separately instead of recycling one row's holder for another position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    interface OnItemClick {
        fun getSelectedValues(name: String, type: String)

    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvListitem: TextView = itemView.findViewById(R.id.tvListitem)
        var chkListitem: CheckBox = itemView.findViewById(R.id.chkListitem)


        var unselect_radio: ImageView =itemView.findViewById(R.id.unselect_radio)
        var select_radio: ImageView = itemView.findViewById(R.id.select_radio)
        var selectionState:LinearLayout = itemView.findViewById(R.id.selectionState)



        fun bind() {

            // A value of -1 shows every row as unselected.
            if (lastSelectedPosition == -1) {
                select_radio.visibility=View.GONE
                unselect_radio.visibility =View.VISIBLE

            }else {

                // Example: with lastSelectedPosition 2, row 2 shows the selected image and rows 0
                // and 1 show the unselected one.
                if (lastSelectedPosition == adapterPosition) {
                    select_radio.visibility=View.VISIBLE
                    unselect_radio.visibility =View.GONE
                } else {
                    select_radio.visibility=View.GONE
                    unselect_radio.visibility =View.VISIBLE

                }
            }
            itemView.setOnClickListener {

                // The tapped row switches to selected right away, without waiting for a rebind.
                select_radio.visibility = View.VISIBLE
                unselect_radio.visibility = View.GONE
                // Example: with row 1 selected, tapping row 3 rebinds row 1 as unselected and
                // stores 3. Tapping the row that is already selected skips this step but still
                // calls the listener.
                if (lastSelectedPosition != adapterPosition) {
                    notifyItemChanged(lastSelectedPosition)
                    lastSelectedPosition = adapterPosition
                }
                // The name is read through adapterPosition when the click happens, so it matches
                // the row's current position.
                listner.getSelectedValues(myList[adapterPosition].name, type)


            }

        }

    }


}
