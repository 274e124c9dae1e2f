/*
 * Holds one tax-rate entry as ten String fields, and data class equality compares all of them.
 */
package com.galrito.model

import java.io.Serializable

data class GstPojo(
    val tax_rate:String,
    val tax_rate_class:String,
    val tax_rate_compound:String,
    val tax_rate_country:String,
    val tax_rate_id:String,
    val tax_rate_name:String,
    val tax_rate_order:String,
    val tax_rate_priority:String,
    val tax_rate_shipping:String,
    val tax_rate_state:String,
) : Serializable {
}
