/*
 * Shows a bottom-aligned dialog with four sort options as radio buttons and checks the one that
 * matches prevSelectedValue. When the user checks a different option, the dialog sends that
 * button's label text to OnClickItem and closes. The views are looked up after show() and the
 * pre-check happens before the change listener is attached, so the initial selection never fires
 * the callback.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import com.galrito.utils.LoadingDialog
import com.udbodhan.rkm.R

/**
 * @package com.galrito.dialogs
 * Custom Dialog for choosing the sort order
 *
 */
class SortByPopup(
    var c: Activity,
    private val prevSelectedValue:String,
    private val listener: OnClickItem
    ) {

    /**
     * Stays null until showDialog assigns a new dialog on each call.
     */
    var dialog: Dialog? = null
    val loadingDialog by lazy {
        LoadingDialog(c)
    }

    lateinit var cancleTv: ImageButton

    fun showDialog() {

        dialog = Dialog(c)
        dialog!!.requestWindowFeature(
            Window.FEATURE_NO_TITLE
        )
        dialog!!.setContentView(R.layout.sortby_popup_layout)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)

        cancleTv = dialog!!.findViewById(R.id.cancleTv)

        // set layout of dialog
        val window = dialog!!.window

        //--show the dialog at the bottom of the screen----//
        val wlp = window!!.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp

        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation

        dialog!!.show()
        // The lookups run after show() but still find the views, because setContentView has
        // already set up the dialog's layout.
        val radios = dialog!!.findViewById<android.view.View>(R.id.radios) as RadioGroup

        val lowToHigh = dialog!!.findViewById<android.view.View>(R.id.radioLowToHigh) as RadioButton
        val popularity = dialog!!.findViewById<android.view.View>(R.id.radioPopularity) as RadioButton
        val highToLow = dialog!!.findViewById<android.view.View>(R.id.radioHighToLow) as RadioButton
        val newestFirst = dialog!!.findViewById<android.view.View>(R.id.radioNewestFirst) as RadioButton

        // Only these exact strings are matched, and any other value leaves the buttons as the
        // layout defines them.
        when(prevSelectedValue){
            "Price - Low to High"-> {
                lowToHigh.isChecked = true
                popularity.isChecked = false
                highToLow.isChecked = false
                newestFirst.isChecked = false
            }

            "Price - High to Low"->{
                lowToHigh.isChecked = false
                popularity.isChecked = false
                highToLow.isChecked = true
                newestFirst.isChecked = false
            }

            "Popularity"->{
                lowToHigh.isChecked = false
                popularity.isChecked = true
                highToLow.isChecked = false
                newestFirst.isChecked = false
            }

            "Newest First"->{
                lowToHigh.isChecked = false
                popularity.isChecked = false
                highToLow.isChecked = false
                newestFirst.isChecked = true
            }
        }

        // This fires only when the checked button changes, so tapping the option that is already
        // checked sends nothing and leaves the dialog open.
        radios.setOnCheckedChangeListener { radioGroup, checkedId ->
            val selectedRadio = dialog!!.findViewById<android.view.View>(checkedId) as RadioButton
            // The button's displayed label is sent, so passing it back later as prevSelectedValue
            // re-checks that button only if the label equals one of the strings above.
            listener.onClickItem(selectedRadio.text.toString())
            dialog!!.dismiss()
        }


        cancleTv.setOnClickListener {
            // Closes the dialog without calling the listener.
            dialog!!.dismiss()
        }

    }


    interface OnClickItem{
        fun onClickItem(type:String)
    }


}
