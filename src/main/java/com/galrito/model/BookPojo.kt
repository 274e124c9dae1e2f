/*
 * Book listing with id, url, title and price; compared by reference.
 */
package com.galrito.model

import java.io.Serializable

class BookPojo(var id: String, var url: String, var post_title: String, var price: String) : Serializable
