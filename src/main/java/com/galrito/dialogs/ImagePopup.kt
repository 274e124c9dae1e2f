/*
 * Opens a title-less, full-screen dialog that loads the image at the given URL into its ImageView
 * with Glide. The dialog keeps the default cancelable behaviour, so back press or an outside touch
 * closes it.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.udbodhan.rkm.R

class ImagePopup(var c: Activity) {
    var dialog: Dialog? = null
    fun showDialog(url:String) {
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.popup_image)
        val largeImage = dialog!!.findViewById<ImageView>(R.id.largeImage)

        // Glide loads asynchronously, so the dialog can appear before the image is drawn.
        Glide.with(c).load(url)
            .into(largeImage)

        val window: Window? = dialog!!.window
        val wlp: WindowManager.LayoutParams? = window?.attributes
        window!!.attributes = wlp
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val windows = dialog!!.window?.attributes
        windows?.windowAnimations = R.style.DialogAnimation

        val window2 = dialog!!.window
        // FLAG_FULLSCREEN hides the status bar while this dialog is showing.
        window2!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        dialog!!.show()

    }

}
