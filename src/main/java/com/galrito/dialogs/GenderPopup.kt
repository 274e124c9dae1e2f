/*
 * Shows a bottom-anchored dialog that cannot be closed by back press or outside touch, listing
 * gender choices in a radio group. Picking a choice sends that radio button's label text to the
 * OnClickItem listener and closes the dialog, while the close button only dismisses. Each
 * showDialog call builds a new Dialog and replaces the stored one.
 */
package com.galrito.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import com.galrito.utils.LoadingDialog
import com.udbodhan.rkm.R

class GenderPopup(
    var c: Activity,
    value: String,
    private var listener: OnClickItem,
) {

    /**
     * Assigned only inside showDialog, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cancleTv: ImageButton

    var dialog: Dialog? = null

    val loadingDialog by lazy { LoadingDialog(c) }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    fun showDialog() {
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.gender_popup_layout)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        cancleTv = dialog!!.findViewById(R.id.cancleTv)
        val window: Window? = dialog!!.window
        val wlp: WindowManager.LayoutParams? = window?.attributes
        // The attributes are read, changed and written back so the dialog sits at the bottom edge.
        wlp!!.gravity = Gravity.BOTTOM
        window.attributes = wlp
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val windows = dialog!!.window?.attributes
        windows?.windowAnimations = R.style.DialogAnimation
        dialog!!.show()
        val radios = dialog!!.findViewById<RadioGroup>(R.id.radios)
        // The listener receives the checked button's visible text, not its id, and the dialog
        // closes right after, so each showing reports at most one pick.
        radios.setOnCheckedChangeListener { radioGroup, checkedId ->
            var radio=dialog!!.findViewById<RadioButton>(checkedId)
            listener.onClickItem(radio.text.toString())
            dialog!!.dismiss()
        }
        cancleTv.setOnClickListener {
            dialog!!.dismiss()
        }
    }

    interface OnClickItem {
        fun onClickItem(type: String)
    }

}
