package com.galrito.firebase

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context

object NotificationUtils {

    /**
     * Removes every notification this app has posted.
     */
    fun clearNotifications(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancelAll()
    }

    /**
     * False only when one of this app's processes runs with foreground importance; if the system
     * gives no process list, the app counts as in the background.
     */
    fun isAppIsInBackground(context: Context): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
        val processes = activityManager.runningAppProcesses ?: return true
        val packageName = context.packageName
        for (process in processes) {
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue
            if (process.processName == packageName) return false
            if (process.pkgList?.contains(packageName) == true) return false
        }
        return true
    }
}
