package com.galrito.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Only inflates its layout; nothing else is loaded here.
 */
class ViewGalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_gallery)
    }
}
