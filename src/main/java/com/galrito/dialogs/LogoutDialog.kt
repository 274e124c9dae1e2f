/*
 * Presents a bottom-anchored dialog, which back press and outside touch cannot close, for logging
 * the user out. Pressing the logout button clears the stored session through SessionManager and
 * starts LoginActivity in a fresh task. No other control gets a listener here, so that button is
 * the dialog's only exit.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import com.galrito.healper.SessionManager
import com.galrito.login_mvp.LoginActivity
import com.udbodhan.rkm.R

class LogoutDialog(
    var c: Activity,
) {
    lateinit var btnLogout: Button
    lateinit var btnCancel: Button

    lateinit var cancleTv: ImageButton
    var dialog: Dialog? = null
    fun showDialog() {
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.logout_dialog_token_expired_layout)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        btnLogout = dialog!!.findViewById(R.id.btnLogout)

        val window: Window? = dialog!!.window
        val wlp: WindowManager.LayoutParams? = window?.attributes
        wlp!!.gravity = Gravity.BOTTOM
        window.attributes = wlp
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val windows = dialog!!.window?.attributes
        windows?.windowAnimations = R.style.DialogAnimation
        dialog!!.show()

        btnLogout.setOnClickListener {
            // The session is cleared before the login screen starts, so that screen opens signed
            // out.
            SessionManager(c).clearSession()
            val intent = Intent(c, LoginActivity::class.java)
            // Using CLEAR_TASK together with NEW_TASK removes every activity in the current task,
            // so pressing back on the login screen cannot return to the signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intent)
            dialog!!.dismiss()
            // Passing 0, 0 turns off the transition animation for this screen switch.
            c.overridePendingTransition(0, 0)
        }


    }

}
