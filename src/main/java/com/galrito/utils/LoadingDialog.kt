package com.galrito.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ProgressBar

/**
 * A modal spinner shared by the requests of one screen. Each showDialog() needs one hideDialog():
 * the dialog stays up until the count is back to 0, so show, show, hide, hide is safe, and extra
 * hides are ignored. Calls made off the main thread are posted to it, and calls made after the
 * Activity has finished are dropped. Back cancels the dialog and resets the count.
 */
class LoadingDialog(private val context: Context) {

    private var dialog: Dialog? = null
    private var count = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { showDialog() }
            return
        }
        if (isGone()) return
        count++
        if (count > 1) return
        val d = dialog ?: createDialog().also { dialog = it }
        if (!d.isShowing) {
            try {
                d.show()
            } catch (e: RuntimeException) {
                // The window is gone (e.g. the Activity closed meanwhile), so nothing is shown.
                count = 0
            }
        }
    }

    fun hideDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { hideDialog() }
            return
        }
        if (count > 0) count--
        // Once the Activity has finished the dialog is closed whatever the count.
        if (isGone()) count = 0
        if (count == 0) dismiss()
    }

    private fun createDialog(): Dialog {
        val d = Dialog(context)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(ProgressBar(context))
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.setCanceledOnTouchOutside(false)
        d.setOnCancelListener { count = 0 }
        return d
    }

    private fun dismiss() {
        val d = dialog ?: return
        if (d.isShowing) {
            try {
                d.dismiss()
            } catch (e: IllegalArgumentException) {
                // The window was already detached from its Activity.
            }
        }
    }

    private fun isGone(): Boolean {
        val activity = context as? Activity ?: return false
        return activity.isFinishing || activity.isDestroyed
    }
}
