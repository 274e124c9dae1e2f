// Stand-in for the YouTube Android Player API's YouTubeIntents (com.google.android.youtube.player), a
// jar never published to a registry: builds ACTION_VIEW intents to the video site's web pages, which the
// site's app or a browser opens.
package com.google.android.youtube.player

import android.content.Context
import android.content.Intent
import android.net.Uri

object YouTubeIntents {

    private const val SITE = "https://www.youtube.com/"

    /** A channel id: "UC" and 22 more characters of the URL-safe base64 alphabet. */
    private val CHANNEL_ID = Regex("UC[A-Za-z0-9_-]{22}")

    /**
     * Opens a channel's page: /channel/<id> when [userName] is a channel id (as the dashboard passes),
     * /user/<name> otherwise. [context] is kept for the call form; nothing is needed from it.
     */
    @JvmStatic
    fun createUserIntent(@Suppress("UNUSED_PARAMETER") context: Context, userName: String): Intent {
        val path = if (CHANNEL_ID.matches(userName)) "channel/" else "user/"
        return Intent(Intent.ACTION_VIEW, Uri.parse(SITE + path + Uri.encode(userName)))
    }
}
