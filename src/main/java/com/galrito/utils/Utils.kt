package com.galrito.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.udbodhan.rkm.R

/*
 * Small UI helpers. Each one exists both as a plain function and as an extension, because the
 * callers use both forms; the extensions get their own JVM names so the two do not clash.
 */

/**
 * A long toast. Safe from any thread: off the main thread it is posted to the main looper.
 */
fun toast(context: Context, message: String) {
    showToast(context, message, Toast.LENGTH_LONG)
}

@JvmName("toastExt")
fun Context.toast(message: String) {
    showToast(this, message, Toast.LENGTH_LONG)
}

/**
 * A short toast, for transient hints such as "press BACK again".
 */
fun toast2(context: Context, message: String) {
    showToast(context, message, Toast.LENGTH_SHORT)
}

private fun showToast(context: Context, message: String, duration: Int) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, message, duration).show()
    } else {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, duration).show() }
    }
}

/**
 * A long snackbar in the house style (colorPrimary background, white Roboto Medium text), shown
 * on the screen that holds view. Must be called on the main thread.
 */
fun snackbar(view: View, message: String) {
    val snackbar = try {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
    } catch (e: IllegalArgumentException) {
        // The view is not in a window (no parent to host the bar), so a toast says it instead.
        toast(view.context, message)
        return
    }
    val context = view.context
    val sbView = snackbar.view
    sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
    val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
    if (textView != null) {
        textView.setTextColor(ContextCompat.getColor(context, R.color.white))
        try {
            textView.typeface = Typeface.createFromAsset(context.assets, "roboto_medium.ttf")
        } catch (e: RuntimeException) {
            // Without the font asset the default typeface stays.
        }
    }
    snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.white))
    snackbar.show()
}

@JvmName("snackbarExt")
fun View.snackbar(message: String) {
    snackbar(this, message)
}

/**
 * Empty or null text is not an email; otherwise the platform's EMAIL_ADDRESS pattern decides.
 */
fun isValidEmail(target: CharSequence?): Boolean {
    return !target.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches()
}

@JvmName("isValidEmailExt")
fun String.isValidEmail(): Boolean {
    return isValidEmail(target = this)
}

/**
 * Changes case only: the first letter of each space-separated word upper, the rest lower, so
 * "by hand" -> "By Hand", "digital" -> "Digital" and "1-year" stays "1-year". Spacing is kept.
 */
fun capitalizeString(s: String): String {
    return s.split(" ").joinToString(" ") { word ->
        word.lowercase().replaceFirstChar { it.titlecase() }
    }
}

@JvmName("capitalizeStringExt")
fun String.capitalizeString(): String {
    return capitalizeString(this)
}
