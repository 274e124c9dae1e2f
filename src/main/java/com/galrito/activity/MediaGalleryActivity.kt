/*
 * Shows one gallery image full screen with its title and date, with next and previous arrows that
 * cycle through the list. onCreate reads the tapped item, the full list and its index from the
 * intent extras. Each arrow moves the shared position index with wrap-around, then reloads the
 * title, date and image through Glide into a zoomable PhotoView.
 */
package com.galrito.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.galrito.model.GalleryPojo2
import com.galrito.utils.snackbar
import java.text.SimpleDateFormat

class MediaGalleryActivity : AppCompatActivity() {
    lateinit var LIST: ArrayList<GalleryPojo2>
    /**
     * Index into LIST of the item on screen; overwritten from POS, which defaults to 0 when the
     * extra is missing.
     */
    private var position = -1
    private var isFirstTime = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_gallery)
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // The first item shown comes from VAL, while the arrows step from POS through LIST, so
        // callers are expected to pass a matching VAL and POS.
        val data = intent.getSerializableExtra("VAL") as GalleryPojo2
        LIST = intent.getSerializableExtra("LIST") as ArrayList<GalleryPojo2>
        position = intent.getIntExtra("POS", 0)

        // Server dates arrive as yyyy-MM-dd HH:mm:ss and are shown as day, short month name and
        // year; a string that does not match the input pattern makes parse throw ParseException.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = inputFormat.parse(data.date)

        val outputFormat = SimpleDateFormat("dd MMM yyyy")
        val formattedDate: String = outputFormat.format(date!!)

            findViewById<TextView>(R.id.text).text = data.post_title
            findViewById<TextView>(R.id.time).text = formattedDate
            Glide.with(this)
                .load(data.url)
                .into(findViewById<PhotoView>(R.id.imageView))


        findViewById<ImageView>(R.id.next).setOnClickListener {
            // Wraps at the end: with five items, position 4 goes to 0.
            if (LIST.size-1 != position)
                position++
            else
                position = 0

            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = inputFormat.parse(LIST[position].date)
            val outputFormat = SimpleDateFormat("dd MMM yyyy")
            val formattedDate: String = outputFormat.format(date!!)
            findViewById<TextView>(R.id.text).text = LIST[position].post_title
            findViewById<TextView>(R.id.time).text = formattedDate
            Glide.with(this)
                .load(LIST[position].url)
                .into(findViewById<PhotoView>(R.id.imageView))

        }

        findViewById<ImageView>(R.id.previous).setOnClickListener {
            // Wraps at the start: with five items, position 0 goes to 4.
            if (position != 0)
                position--
            else
                position = LIST.size-1

            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = inputFormat.parse(LIST[position].date)
            val outputFormat = SimpleDateFormat("dd MMM yyyy")
            val formattedDate: String = outputFormat.format(date!!)
            findViewById<TextView>(R.id.text).text = LIST[position].post_title
            findViewById<TextView>(R.id.time).text = formattedDate
            Glide.with(this)
                .load(LIST[position].url)
                .into(findViewById<PhotoView>(R.id.imageView))

        }

        findViewById<PhotoView>(R.id.imageView).setOnClickListener {
            // The zoom hint appears only on the first tap of the image in this activity instance.
            if(isFirstTime) {
                isFirstTime = false
                snackbar(findViewById<LinearLayout>(R.id.contentLayout), "Double tap Or pinch to zoom image")
            }
        }
    }
}
