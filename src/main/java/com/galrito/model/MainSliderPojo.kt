package com.galrito.model

import java.io.Serializable

/**
 * One entry of result.slider; only the image URL is shown.
 */
data class MainSliderPojo(var image: String? = null) : Serializable
