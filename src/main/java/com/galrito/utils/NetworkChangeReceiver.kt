package com.galrito.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * One-shot connectivity check: callers ask once (usually in onCreate) and keep the answer. It is
 * never registered, so it does not follow later changes.
 */
class NetworkChangeReceiver(private val context: Context) {

    /**
     * True when there is an active, connected network right now. A missing ConnectivityManager
     * counts as offline.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
