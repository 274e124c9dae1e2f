/*
 * Gallery item of id, url and title; plain class, so reference equality.
 */
package com.galrito.model

import java.io.Serializable

class GalleryPojo(var id: String, var url: String, var post_title: String) : Serializable
