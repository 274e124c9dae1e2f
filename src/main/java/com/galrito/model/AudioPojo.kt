package com.galrito.model

import java.io.Serializable

/**
 * One entry of result.audio, filled by Gson, so every server field may be null. music is the
 * stream URL, description is HTML. playing is client-only: the adapter sets it on play/pause.
 */
data class AudioPojo(
    var title: String? = null,
    var music: String? = null,
    var duration: String? = null,
    var description: String? = null,
    var image: String? = null,
    var playing: Boolean = false
) : Serializable
