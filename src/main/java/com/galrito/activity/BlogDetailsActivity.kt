/*
 * Shows a single blog post whose id comes from the "ID" intent extra. onCreate makes the toolbar a
 * back button and calls fetchData only if a network is available at that moment; nothing retries
 * on resume. fetchData posts the id and session token to the getBlog endpoint. From the "result"
 * object of the reply, it fills in the title, plain-text content, reformatted date and image.
 */
package com.galrito.activity

import android.os.Bundle
import android.text.Html
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.galrito.healper.RoundRectCornerImageView
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import org.json.JSONObject
import java.text.SimpleDateFormat

class BlogDetailsActivity : AppCompatActivity() {
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network = false
    val loadingDialog by lazy { LoadingDialog(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blog_details)
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // Connectivity is checked once; without a network the screen stays empty, with a snackbar,
        // until it is reopened.
        if (network) {
            fetchData()
        } else {
            findViewById<RelativeLayout>(R.id.toolbar).snackbar(getString(R.string.network_error))
        }

    }

    private fun fetchData() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        val strRequest: StringRequest
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getBlog"
        strRequest = object : StringRequest(
            Method.POST, url, Response.Listener { response ->
                val reader = JSONObject(response)
                loadingDialog.hideDialog()
                if (reader.getInt("status") == 1) {
                    findViewById<TextView>(R.id.txt1).text = reader.getJSONObject("result").getString("title")
                    // fromHtml parses the markup and toString keeps only its text, so links and
                    // styling in the content are dropped.
                    findViewById<TextView>(R.id.txt3).text = Html.fromHtml(reader.getJSONObject("result").getString("content")).toString()
                    // The server date is read as "yyyy-MM-dd HH:mm:ss" and shown as day, short
                    // month name and year, with the time dropped. Both formats use the device's
                    // default locale, and a string that does not match makes parse throw.
                    val oldFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = oldFormat.parse(reader.getJSONObject("result").getString("date"));
                    val newFormat = SimpleDateFormat("dd MMM yyyy")
                    val formattedDate = newFormat.format(date!!)
                    findViewById<TextView>(R.id.txt2).text = formattedDate
                    // Glide loads the image URL asynchronously into the rounded image view, tied
                    // to this activity's lifecycle.
                    Glide.with(this).load(reader.getJSONObject("result")
                        .getString("imageurl")).into(findViewById<RoundRectCornerImageView>(R.id.image))

                } else {
                    toast(this, "No blogs found!")
                }
            }, Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                toast(this, error.toString())
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val map = HashMap<String, String>()
                // The "ID" extra must be present; a null makes the !! throw when Volley builds the
                // POST body.
                map["id"] = intent.getStringExtra("ID")!!
                map["token"] = SessionManager(this@BlogDetailsActivity).keyToken!!
                return map
            }
        }
        strRequest.tag = "GetBlog"
        strRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(strRequest)
    }
}
