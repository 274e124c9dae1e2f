/*
 * Shows the privacy policy layout and closes the screen when the view with id linearLayout is
 * tapped, setting the slide transition just before finish.
 */
package com.galrito.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicy : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provacy_policy)
        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
    }
}
