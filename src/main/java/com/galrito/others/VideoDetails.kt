package com.galrito.others

import java.io.Serializable

/**
 * One video of the channel list. url is the thumbnail; publishTime is the raw ISO-8601 UTC stamp
 * ("yyyy-MM-ddTHH:mm:ssZ") that VideoPlayerAdapter reformats.
 */
class VideoDetails(
    var videoId: String,
    var videoName: String,
    var videoDesc: String,
    var url: String,
    var publishTime: String
) : Serializable
