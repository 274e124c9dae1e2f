package com.galrito.utils

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * One Volley queue for the whole app, built on the application context so no Activity is kept.
 */
class RequestQueueSingleton private constructor(private val appContext: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(appContext)

    companion object {
        @Volatile
        private var instance: RequestQueueSingleton? = null

        /**
         * Any Context will do. A new queue is made only when the application itself changes
         * (as it does between test runs); the old one is stopped.
         */
        fun getInstance(context: Context): RequestQueueSingleton {
            val app = context.applicationContext ?: context
            synchronized(this) {
                val current = instance
                if (current != null && current.appContext === app) return current
                current?.requestQueue?.stop()
                return RequestQueueSingleton(app).also { instance = it }
            }
        }
    }
}
