/*
 * Gallery item like GalleryPojo plus a date string, as its own type.
 */
package com.galrito.model

import java.io.Serializable

class GalleryPojo2(
    var id: String,
    var url: String,
    var post_title: String,
    var date: String
) : Serializable
