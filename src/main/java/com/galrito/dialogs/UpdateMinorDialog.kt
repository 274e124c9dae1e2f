/*
 * Builds and shows a full-screen, non-cancelable dialog with two buttons from the
 * dialog_two_button layout. The setters only store strings, so they must run before showDialog,
 * which reads them once while it binds the views. Each button click reports to the
 * TwoButtonDialogListener and then dismisses the dialog.
 */
package com.galrito.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.udbodhan.rkm.R

class UpdateMinorDialog(
    var context: Context,
    var twoButtonDialogListener: TwoButtonDialogListener
) {
    /**
     * These defaults apply when no setter runs before showDialog. errorMessage becomes the title
     * text, so if it is never set the title stays empty.
     */
    private var positiveButtonText: String = "Yes"
    private var negativeButtonText: String = "No"
    private var errorMessage: String = ""

    fun setNegativeButtonText(buttonText: String) {
        negativeButtonText = buttonText
    }

    fun setPositiveButtonText(buttonText: String) {
        positiveButtonText = buttonText
    }

    fun setErrorMessage(errorMessage: String) {
        this.errorMessage = errorMessage
    }


    fun showDialog() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // Remove dialog title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window background is made transparent so that only the areas the layout itself draws
        // are visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Set content view to dialog popup we created
        dialog.setContentView(R.layout.dialog_two_button)
        // With both cancel paths turned off, the back press and touches outside the dialog do
        // nothing, so only one of the two buttons can close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Get button refrence from popup
        val popupNo = dialog
            .findViewById<View>(R.id.btn_update) as Button
        // The negative label goes on the view with id btn_update and the positive label goes on
        // btn_positive.
        val popupYes = dialog
            .findViewById<View>(R.id.btn_positive) as Button
        // Get text refrence

        val tvTitle = dialog.findViewById<View>(R.id.tvTitle) as TextView
        val tvDesc = dialog.findViewById<View>(R.id.tvDesc) as TextView
        tvTitle.text = errorMessage
        popupNo.text = negativeButtonText
        popupYes.text = positiveButtonText

        // Each click calls the listener first and dismisses afterwards, so both buttons always end
        // the dialog.
        popupNo.setOnClickListener {
            if (twoButtonDialogListener != null) {
                twoButtonDialogListener.onNegativeButtonClick()
            }
            dialog.dismiss()
        }

        popupYes.setOnClickListener {
            if (twoButtonDialogListener != null) {
                twoButtonDialogListener.onPositiveButtonClick()
            }
            dialog.dismiss()
        }

        // Make dialog fill the screen
        val lp = WindowManager.LayoutParams()
        // The current window attributes are copied so that only the width and height change. They
        // are applied after show() below.
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.show()
        dialog.window!!.attributes = lp
    }


    /**
     * This is the callback contract for the two buttons. Each method fires once per click, just
     * before the dialog is dismissed.
     */
    interface TwoButtonDialogListener {
        fun onPositiveButtonClick();
        fun onNegativeButtonClick();
    }

}
