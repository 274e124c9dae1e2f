/*
 * Has a toolbar that closes the screen with a slide transition and a button that opens
 * WebViewActivity, passing the shop address under the "url" extra.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

class SwanirvarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swanirvar)
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        findViewById<Button>(R.id.btnClick).setOnClickListener {
            val intent = Intent(this,WebViewActivity::class.java)
            val url = "https://store.example/shop/"
            intent.putExtra("url",url)
            startActivity(intent)
            // Applied right after startActivity, so the animation covers the switch to the web
            // view.
            overridePendingTransition(R.anim.left_enter,R.anim.right_out)
        }
    }
}
