/*
 * Holds one notification; only is_read is var, so read state can change in place.
 */
package com.galrito.model

import java.io.Serializable

data class NotificationPojo(
    val content: String,
    val id: String,
    val image_url: String,
    var is_read: String,
    val notification_time: String,
    val title: String
) : Serializable
