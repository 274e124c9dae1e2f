/*
 * Featured book with BookPojo's four string fields, yet a separate type.
 */
package com.galrito.model

import java.io.Serializable

class FeaturedBookPojo(var id: String, var url: String, var post_title: String, var price: String) : Serializable
