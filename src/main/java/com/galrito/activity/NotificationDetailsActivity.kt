/*
 * Displays one notification passed in the launching intent under "VAL": its title, content, time
 * and an image loaded with Glide. Tapping the toolbar closes the screen.
 */
package com.galrito.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.galrito.model.NotificationPojo
import kotlinx.android.synthetic.main.activity_notification_details.*

class NotificationDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_details)
        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        // The caller must put a NotificationPojo here; a missing or different extra makes this
        // cast throw.
        val item = intent.getSerializableExtra("VAL") as NotificationPojo
        txt1.text = item.title
        txt3.text = item.content
        txt2.text = item.notification_time
        Glide.with(this).load(item.image_url).into(image)
    }
}
