/*
 * Lists the cart's products and lets the user raise, lower or remove a product's quantity from
 * each row. Each button tap runs cartOperation, which reloads the saved cart from SessionManager
 * and edits the first entry whose product_id matches. It then saves that list back, notifies
 * RecyclerView and swaps the adapter's list for the edited copy. It ends by calling
 * OnChangeCartItem so the host can refresh. When the edited cart is empty, the host Activity is
 * closed, so context must be an Activity.
 */
package com.galrito.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrito.healper.SessionManager
import com.galrito.model.CartPojo
import com.galrito.utils.toast
import com.udbodhan.rkm.R

class CartAdapter(
    private var list: List<CartPojo>,
    private var context: Context,
    private var listner: OnChangeCartItem
) : RecyclerView.Adapter<CartAdapter.MyViewHolder>() {

    /**
     * Called at the end of every cartOperation, after the list has been replaced, whichever button
     * was tapped.
     */
    interface OnChangeCartItem {
        fun onChangeItem()
    }


    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var cardView: CardView = view.findViewById(R.id.cardView)
        var price: TextView = view.findViewById(R.id.showPrice)
        var title: TextView = view.findViewById(R.id.title)
        var desc: TextView = view.findViewById(R.id.desc)
        var quantity: TextView = view.findViewById(R.id.quantity)
        var minus: ImageView = view.findViewById(R.id.minus)
        var add: ImageView = view.findViewById(R.id.add)
        var remove: ImageView = view.findViewById(R.id.remove)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_cart,
                parent,
                false
            )
        return MyViewHolder(
            itemView
        )
    }

    /**
     * The three click handlers capture this row's product_id and bind-time position, which
     * cartOperation uses for its notify calls.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val pojo = list[position]

        holder.title.text = pojo.post_title

        // Price is shown as text with a rupee prefix, e.g. price "250" becomes "₹250".
        holder.price.text = "₹" + pojo.price

        holder.desc.text = pojo.description

        Log.d("@@@image", pojo.url)
        // The cast throws ClassCastException unless the adapter was built with an Activity
        // context.
        Glide.with(context as Activity).load(pojo.url).into(holder.image)

        // qty is a String; cartOperation parses the same field with toInt.
        holder.quantity.text = pojo.qty

        holder.minus.setOnClickListener {
            cartOperation("MINUS", pojo.product_id, position)
        }

        holder.add.setOnClickListener {
            cartOperation("ADD", pojo.product_id, position)
        }

        holder.remove.setOnClickListener {
            cartOperation("REMOVE", pojo.product_id, position)
        }


    }


    override fun getItemCount(): Int {
        return list.size
    }

    private fun cartOperation(type: String, productId: String, position: Int) {

        // If reading the saved cart fails, the edits run on an empty list: nothing matches, ADD
        // still saves the empty list, and the empty-list check below closes the Activity.
        var pojoList: ArrayList<CartPojo> = try {
            SessionManager(context).getGetCartList()
        } catch (e: Exception) {
            arrayListOf()
        }

        when (type) {
            "ADD" -> {
                // Only the first entry with a matching product_id is changed, because of the
                // break.
                for (i in pojoList.indices) {

                    if (productId == pojoList[i].product_id) {


                        // The quantity round-trips through Int, e.g. "2" becomes "3"; a
                        // non-numeric qty throws NumberFormatException.
                        pojoList[i].qty = (pojoList[i].qty.toInt() + 1).toString()
                        break
                    }
                }
                // This save and notify happen even when no product_id matched.
                SessionManager(context).saveArrayList(pojoList)
                notifyItemChanged(position)
                notifyItemRangeChanged(position, pojoList.size)
            }
            "MINUS" -> for (i in pojoList.indices) {
                if (productId == pojoList[i].product_id) {


                    // A quantity of "1" removes the row instead of reaching zero; otherwise, e.g.,
                    // "3" becomes "2".
                    if (pojoList[i].qty != "1") {
                        pojoList[i].qty = (pojoList[i].qty.toInt() - 1).toString()
                        SessionManager(context).saveArrayList(pojoList)
                        notifyItemChanged(position)
                        notifyItemRangeChanged(position, pojoList.size)
                        break
                    } else {
                        // Removing shifts later entries up, so the range notify below asks
                        // RecyclerView to rebind them with new positions.
                        pojoList.removeAt(i)
                        notifyItemRemoved(position)
                        SessionManager(context).saveArrayList(pojoList)
                        notifyItemRangeChanged(position, pojoList.size)
                        break
                    }


                }
            }
            "REMOVE" -> for (i in pojoList.indices) {
                if (productId == pojoList[i].product_id) {

                    pojoList.removeAt(i)
                    notifyItemRemoved(position)
                    SessionManager(context).saveArrayList(pojoList)
                    notifyItemRangeChanged(position, pojoList.size)
                    break
                }
            }
        }

        // Later binds read this reloaded, edited copy, not the list passed to the constructor.
        list = pojoList
        // Once the last item is gone, a toast is shown and the Activity finishes with a slide
        // transition.
        if (list.isEmpty()) {
            context.toast("All item has been removed from the cart!")
            (context as Activity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
            (context as Activity).finish()

        }
        listner.onChangeItem()

    }


    /**
     * Returns the constructor list until the first tap, and the saved, edited copy after that.
     */
    fun getModifiedCartList(): List<CartPojo> {
        return list
    }

}
