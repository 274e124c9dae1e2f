package com.galrito.utils

object Constants {
    /** Server root; the setting `rkm.server` (a JVM system property) points it elsewhere. */
    val SERVER: String = System.getProperty("rkm.server") ?: "https://localhost:8443/"
    val ROOT_URL: String = SERVER          // callers append "custom/<name>"
    val BASE_URL: String = SERVER          // callers append "terms_conditions.htm" etc.
    val VIDEO_API_URL: String = SERVER + "youtube/v3/"   // ChannelActivity's video search
    const val APP_VERSION = 1
    const val CHANNEL_ID = "udbodhan_notifications"
    const val YOUTUBE_CHANNEL = "UCCE9FgAAS0nv3TbaJfST2yw"  // the id DashboardActivity names
}
