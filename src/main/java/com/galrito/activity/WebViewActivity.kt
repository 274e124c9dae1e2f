/*
 * Opens the page named in the "url" extra inside an in-app WebView, and closes at once with a
 * toast when no network is available. Every link the page follows loads into the same view, and
 * loadingDialog shows from each page start until that page finishes.
 */
package com.galrito.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.toast

class WebViewActivity : AppCompatActivity() {
    val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Stays empty when the extra is missing, because the catch below swallows the !! failure.
     */
    var url: String = ""
    private lateinit var webView: WebView
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        //network connectivity
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()
        // finish() does not end onCreate, so it returns before the setup below.
        if (!network!!)
        {
            toast(this,getString(R.string.network_error))
            finish()
            return
        }

        //get extra
        try {
            url = intent.getStringExtra("url")!!
        } catch (e: Exception) {

        }
        //init view

        webView = findViewById(com.udbodhan.rkm.R.id.webview)
        // JavaScript is switched on so pages that rely on scripts run inside the view.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?,
            ): Boolean {

                if (url != null && view != null) {
                    view.loadUrl(url)
                }

                // Returning true after loading the link into this same view keeps navigation
                // inside the activity instead of passing it to another app.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingDialog.showDialog()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingDialog.hideDialog()
                super.onPageFinished(view, url)
            }
        }

        webView.loadUrl(url)

        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            // A toolbar tap goes through the activity's back handling, not through the WebView's
            // page history.
            onBackPressed()
        }

    }
}
