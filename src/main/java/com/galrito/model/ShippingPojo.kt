/*
 * Carries one shipping option as strings; only location_name may be null.
 */
package com.galrito.model

import java.io.Serializable

data class ShippingPojo(
    val location_code: String,
    val location_name: String?,
    val method: String,
    val price: String
): Serializable
