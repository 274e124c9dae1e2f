/*
 * Displays a PDF whose address arrives in the launching intent's "VAL" extra. A worker thread
 * first connects once to read the content length and turns it into a rough megabyte count. It then
 * switches to the main thread to find the PDFView and start RetrivePDFfromUrl with that count. The
 * task shows a snackbar and a loading dialog for times scaled from the count, fetches the stream
 * in the background and hands it to the PDFView. Callback is a WebViewClient that ties a loading
 * dialog to page start and finish.
 */
package com.galrito

import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.snackbar.Snackbar
import com.galrito.utils.LoadingDialog
import com.galrito.utils.toast
import com.udbodhan.rkm.R
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class WebViewEpbActivity : AppCompatActivity() {

    var pdfView: PDFView? = null

    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_epu)

        // Throws if the intent lacks a "VAL" string extra, so callers must always supply it.
        val pdfUrl = intent.getStringExtra("VAL")!!

        // Android does not allow network I/O on the main thread, so the size probe runs on a plain
        // thread.
        Thread(Runnable {
            try {
                val url = URL(pdfUrl)
                //create the new connection
                val urlConnection = url.openConnection()
                urlConnection.connect()
                // whole megabytes of the content length, plus one
                val fileSizeInMB: Int = urlConnection.contentLength / 1048576 + 1
                Log.d("PDF@@", "${pdfUrl} of ${fileSizeInMB}")

                // The task is started on the main thread, where onPreExecute builds its snackbar.
                runOnUiThread {
                    pdfView = findViewById(R.id.idPDFView)
                    RetrivePDFfromUrl(pdfView!!, fileSizeInMB, this@WebViewEpbActivity).execute(pdfUrl)
                }
            } catch (e: IOException) {
                // A failed probe is only logged, so no download task is started.
                e.printStackTrace()
            }

        }).start()

        // The back arrow closes the activity.
        val ivBack = findViewById<ImageView>(com.galrito.activity.R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }

    }

    /**
     * Shows a loading dialog while a WebView page loads and hides it when the page finishes;
     * returning false from shouldOverrideUrlLoading lets the WebView follow links itself.
     */
    internal class Callback(webViewEpbActivity: WebViewEpbActivity) : WebViewClient() {

        val loadingDialog: LoadingDialog by lazy {
            LoadingDialog(webViewEpbActivity)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loadingDialog.showDialog()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            loadingDialog.hideDialog()
            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    /**
     * Downloads the PDF stream off the main thread and loads it into the given PDFView, with
     * fileSize scaling how long the waiting hints stay on screen.
     */
    class RetrivePDFfromUrl(val pdfView: PDFView, val fileSize : Int, val webViewEpbActivity: WebViewEpbActivity) : AsyncTask<String, Void, InputStream?>() {

        val loadingDialog: LoadingDialog by lazy {
            LoadingDialog(webViewEpbActivity)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Integer division makes the duration step in whole tens of megabytes: a count of 25
            // gives (25/10)*3000 = 6000 ms, and any count under 10 gives 0.
            val snackbar = Snackbar.make(pdfView, "Please wait while your pdf is loading...",
                ((fileSize/10)*3000))
            snackbar.setActionTextColor(webViewEpbActivity.resources.getColor(R.color.colorPrimary))
            val sbView = snackbar.view
            val textView = sbView.findViewById(R.id.snackbar_text) as TextView
            textView.typeface = Typeface.createFromAsset(webViewEpbActivity.assets, "roboto_medium.ttf")
            textView.setTextColor(webViewEpbActivity.resources.getColor(R.color.white))
            sbView.setBackgroundColor(webViewEpbActivity.resources.getColor(R.color.colorPrimary))
            snackbar.show()

            webViewEpbActivity.runOnUiThread {
                loadingDialog.showDialog()
                // The dialog is hidden on a timer rather than when loading ends: a count of 25
                // gives 2*3500 = 7000 ms.
                Handler(Looper.getMainLooper()).postDelayed({
                    loadingDialog.hideDialog()
                }, (fileSize/10)*3500L)
            }

        }

        override fun onPostExecute(result: InputStream?) {
            // after the execution of our async
            // task we are loading our pdf in our pdf view.
            pdfView.fromStream(result).load()
        }

        override fun doInBackground(vararg urls: String?): InputStream? {
            // below is the step where we are creating our connection
            var inputStream: InputStream? = null
            try {
                val url = URL(urls[0])
                val urlConnection = url.openConnection() as HttpsURLConnection
                // Only a 200 response yields a stream; any other code returns null.
                if (urlConnection.responseCode == 200) {
                    // if response code = 200 ok
                    // input stream
                    inputStream = BufferedInputStream(urlConnection.inputStream)
                }
                return inputStream
            } catch (e: IOException) {
                // On an I/O failure a toast is attempted and null becomes the task's result.
                return (webViewEpbActivity).toast(e.printStackTrace().toString()).let { null }
            }
        }
    }
}
