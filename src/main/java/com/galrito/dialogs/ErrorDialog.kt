/*
 * Shows a full-screen error message on a transparent background, with a single OK button that
 * closes both the dialog and the activity behind it.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.udbodhan.rkm.R

class ErrorDialog(var context: Context, var body:String) {
    private var buttonText:String = "OK"
    fun showDialog() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.error_responce)
        val button = dialog.findViewById<Button>(R.id.btn_cancel)
        val tvDesc = dialog.findViewById<TextView>(R.id.tvDesc)
        tvDesc.text = body
        button.text = buttonText
        // The context must be an Activity, because the click casts it to one in order to finish
        // it; the dialog is dismissed first.
        button.setOnClickListener {
            dialog.dismiss()
            (context as Activity).finish()
        }
        // Copies the current window attributes and widens them to fill the screen; the copy is
        // assigned back only after show().
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.show()
        dialog.window!!.attributes = layoutParams
    }
}
