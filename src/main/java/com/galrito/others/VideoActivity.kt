package com.galrito.others

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.galrito.utils.toast
import com.udbodhan.rkm.R

/**
 * One video: title, time, description and thumbnail from the extras VideoPlayerAdapter sends
 * ("DATA" = video id, "title", "url" = thumbnail, "time" = already formatted, "desc"). Play opens
 * the video in whatever app handles its watch link.
 */
class VideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        val videoId = intent.getStringExtra("DATA").orEmpty()

        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title").orEmpty()
        findViewById<TextView>(R.id.tvTime).text = intent.getStringExtra("time").orEmpty()
        findViewById<TextView>(R.id.tvDesc).text = intent.getStringExtra("desc").orEmpty()
        val thumbnail = findViewById<ImageView>(R.id.videoImage)
        Glide.with(this).load(intent.getStringExtra("url")).into(thumbnail)

        val play = findViewById<Button>(R.id.btnPlay)
        if (videoId.isEmpty()) {
            // Without an id there is nothing to open.
            play.visibility = View.GONE
        } else {
            play.setOnClickListener { playVideo(videoId) }
            thumbnail.setOnClickListener { playVideo(videoId) }
        }
    }

    private fun playVideo(videoId: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(this, "No app found to play this video!")
        }
    }
}
