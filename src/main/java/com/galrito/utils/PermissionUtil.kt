package com.galrito.utils

import android.content.pm.PackageManager

object PermissionUtil {
    /**
     * True only when at least one result came back and every one is PERMISSION_GRANTED. An empty
     * array means the request was interrupted, so it counts as not granted.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) return false
        return grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
