/*
 * Pairs two text messages with an Int image value for one slide.
 */
package com.galrito.model

data class SliderPojo(val msg1: String, val msg2: String, val image: Int)
