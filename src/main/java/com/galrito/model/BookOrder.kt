/*
 * Pairs an order id and total string with its list of OrderPojo items.
 */
package com.galrito.model

import java.io.Serializable
import java.util.ArrayList

data class BookOrder(
    val order_id: String,val orderTotal:String,
    val items: ArrayList<OrderPojo>
) : Serializable
