/*
 * Shows a full-screen message dialog with one button, which back press and outside touch cannot
 * close. Callers set the message and button label with the setters before calling showDialog,
 * because those values are read only while the dialog is being built. Pressing the button calls
 * onUpdate on the listener and then dismisses the dialog.
 */
package com.galrito.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.udbodhan.rkm.R

class OneButtonDialogNew(var context: Context, var oneButtonDialogListener: OneButtonDialogListener) {


    /**
     * Defaults to empty and fills the title view. The description view keeps whatever the layout
     * defines.
     */
    private var errorMessage: String =""
    private var buttonText: String ="OK"

    fun setButtonText(buttonText: String) {
        this.buttonText = buttonText
    }

    fun setErrorMessage(errorMessage: String) {
        this.errorMessage = errorMessage
    }

    fun showDialog() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_webview_error)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val btnUpdate: Button = dialog.findViewById(R.id.btn_update)
        val tvTitle: TextView = dialog.findViewById(R.id.tvTitle)
        val tvDesc: TextView = dialog.findViewById(R.id.tvDesc)


        tvTitle.text = errorMessage
        btnUpdate.text = buttonText

        // The listener runs before dismiss, so it still sees the dialog on screen.
        btnUpdate.setOnClickListener {
            oneButtonDialogListener.onUpdate()
            dialog.dismiss()
        }

        // Only the size changes from a copy of the current attributes. The copy is applied after
        // show() so the dialog fills the whole screen.
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.show()
        dialog.window!!.attributes = params
    }

    interface OneButtonDialogListener {
        fun onUpdate()
    }

}
