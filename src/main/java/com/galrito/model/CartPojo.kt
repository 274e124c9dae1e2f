/*
 * Cart line with quantity, all strings; data class gives value equality and copy().
 */
package com.galrito.model

import java.io.Serializable

data class CartPojo(
    var id: String, var url: String, var post_title: String, var price: String,
    var product_id: String, var description: String, var qty: String
) : Serializable
