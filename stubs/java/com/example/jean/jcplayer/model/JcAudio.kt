// Stand-in for JcPlayer's JcAudio (com.example.jean.jcplayer.model), which is published on JitPack only:
// a title and the address of the audio to play. Two JcAudio with the same title and path are equal.
package com.example.jean.jcplayer.model

data class JcAudio(val title: String, val path: String) {

    companion object {
        /** An audio played from [url] (http(s), or any address MediaPlayer can open). */
        @JvmStatic
        fun createFromURL(title: String, url: String): JcAudio = JcAudio(title, url)
    }
}
