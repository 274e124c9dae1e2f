/*
 * Blog entry with id, url, title and date, all Java-serializable strings.
 */
package com.galrito.model

import java.io.Serializable

class BlogsPojo(var id: String, var url: String, var post_title: String, var date: String) :
    Serializable
