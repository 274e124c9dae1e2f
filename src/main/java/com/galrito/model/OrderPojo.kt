/*
 * Holds one order line as immutable Strings, so prices, quantity and orderTotal need parsing
 * before any arithmetic.
 */
package com.galrito.model

import java.io.Serializable

data class OrderPojo(
    val order_id:String,
    val name:String,
    val product_id:String,
    val product_price:String,
    val product_sale_price:String,
    val quantity:String,
    val product_url:String,
    val delivery_type:String,
    val orderTotal:String)
    :Serializable{
}
