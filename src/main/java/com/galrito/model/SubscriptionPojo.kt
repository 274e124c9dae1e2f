/*
 * Carries one subscription order's fields as non-null strings, even quantity and totals;
 * Serializable so instances can travel intact.
 */
package com.galrito.model

import java.io.Serializable

data class SubscriptionPojo(
    val delivery_type: String,
    val deliverymedium: String,
    val name: String,
    val order_id: String,
    val orderTotal: String,
    val product_id: String,
    val quantity: String,
    val product_url: String,
    val subscription_duration: String
): Serializable
