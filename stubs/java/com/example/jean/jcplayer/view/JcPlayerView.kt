// Stand-in for JcPlayer's JcPlayerView (com.example.jean.jcplayer.view), which is published on JitPack
// only: a bar with the audio's title and a play/pause button, built in code. It plays for real with
// android.media.MediaPlayer (setDataSource(url), prepareAsync, start once prepared).
// currentAudio, isPlaying and lastError tell what it plays, for the screen and for tests.
package com.example.jean.jcplayer.view

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.example.jean.jcplayer.model.JcAudio
import java.io.IOException

class JcPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** The audio last handed to [playAudio], or null before the first one. */
    var currentAudio: JcAudio? = null
        private set

    /** True while the player is actually playing (started, not paused, not finished). */
    var isPlaying: Boolean = false
        private set

    /** Why the current audio could not be played, or null. */
    var lastError: String? = null
        private set

    private var player: MediaPlayer? = null
    private var prepared = false

    /** Whether the user wants the current audio playing; a pause while preparing clears it. */
    private var wantPlay = false

    private val titleView = TextView(context).apply {
        maxLines = 1
        text = "No audio selected"
    }

    private val playPauseButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_media_play)
        contentDescription = "Play"
        setBackgroundColor(0)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(playPauseButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        playPauseButton.setOnClickListener {
            val audio = currentAudio
            if (isPlaying || (wantPlay && !prepared)) pause() else if (audio != null) playAudio(audio)
        }
    }

    /**
     * Plays [audio]. The same audio after a pause goes on from where it stopped; another one stops the
     * current one and starts from the beginning.
     */
    fun playAudio(audio: JcAudio) {
        val current = player
        if (current != null && audio == currentAudio && lastError == null) {
            wantPlay = true
            if (prepared) start(current)
            updateButton()
            return
        }

        release()
        currentAudio = audio
        lastError = null
        wantPlay = true
        titleView.text = audio.title

        val mp = MediaPlayer()
        player = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        mp.setOnPreparedListener {
            if (player === it) {
                prepared = true
                if (wantPlay) start(it)
            }
        }
        mp.setOnCompletionListener {
            if (player === it) {
                isPlaying = false
                wantPlay = false
                updateButton()
            }
        }
        mp.setOnErrorListener { failed, what, extra ->
            if (player === failed) fail("playback error $what/$extra")
            true
        }
        try {
            mp.setDataSource(audio.path)
            mp.prepareAsync()
        } catch (e: IOException) {
            fail(e.toString())
        } catch (e: IllegalArgumentException) {
            fail(e.toString())
        } catch (e: IllegalStateException) {
            fail(e.toString())
        } catch (e: SecurityException) {
            fail(e.toString())
        }
        updateButton()
    }

    /** Pauses the current audio; [playAudio] with the same audio goes on from here. */
    fun pause() {
        wantPlay = false
        val mp = player
        if (mp != null && isPlaying) {
            try {
                mp.pause()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "pause failed", e)
            }
        }
        isPlaying = false
        updateButton()
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    private fun start(mp: MediaPlayer) {
        try {
            mp.start()
            isPlaying = true
        } catch (e: IllegalStateException) {
            fail(e.toString())
        }
        updateButton()
    }

    private fun fail(reason: String) {
        Log.w(TAG, "Cannot play ${currentAudio?.path}: $reason")
        lastError = reason
        isPlaying = false
        wantPlay = false
        prepared = false
        player?.release()
        player = null
        titleView.text = "Cannot play: ${currentAudio?.title ?: ""}"
        updateButton()
    }

    private fun release() {
        player?.release()
        player = null
        prepared = false
        isPlaying = false
        wantPlay = false
        updateButton()
    }

    private fun updateButton() {
        val showPause = isPlaying || (wantPlay && !prepared && player != null)
        playPauseButton.setImageResource(
            if (showPause) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        playPauseButton.contentDescription = if (showPause) "Pause" else "Play"
    }

    private companion object {
        const val TAG = "JcPlayerView"
    }
}
