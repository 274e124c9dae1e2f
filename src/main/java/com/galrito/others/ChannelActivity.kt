/*
 * Shows a list of the channel's videos. onCreate checks connectivity once; when online,
 * fetchVideos sends one Volley GET to the video search API under Constants.VIDEO_API_URL. The
 * answer is turned into VideoDetails rows by parseVideos and shown through a VideoPlayerAdapter on
 * the RecyclerView. The loading dialog is shown before the request and hidden in both the success
 * and the error listener. When offline, no request is sent and the list stays empty.
 */
package com.galrito.others

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.adapter.VideoPlayerAdapter
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import com.udbodhan.rkm.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Video Gallery: the channel's latest videos, newest first, from the video search API. A tap on a
 * row opens VideoActivity (VideoPlayerAdapter does that).
 */
class ChannelActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before its only use, which is the single connectivity check there.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        networkChangeReceiver = NetworkChangeReceiver(this)

        // A tap anywhere on the toolbar closes the screen. The exit animation is set just before
        // finish.
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        // The layout manager is set now. The adapter comes later, and only when a response parses.
        findViewById<RecyclerView>(R.id.videoRecyclerview).layoutManager = LinearLayoutManager(this)

        if (networkChangeReceiver.isNetworkAvailable()) {
            fetchVideos()
        } else {
            // Offline there is no retry: the snackbar is the only feedback, and the screen stays
            // empty until it is reopened.
            snackbar(findViewById<RelativeLayout>(R.id.toolbar), getString(R.string.network_error))
        }
    }

    private fun fetchVideos() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        // order=date sorts the results by date, type=video asks for videos, and maxResults=25
        // limits the list to 25 rows. The parts are joined as plain text, with no escaping.
        val url = Constants.VIDEO_API_URL + "search?part=snippet&channelId=" + Constants.YOUTUBE_CHANNEL +
                "&order=date&type=video&maxResults=25"

        val request = StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
            loadingDialog.hideDialog()
            try {
                // A malformed body throws JSONException from parseVideos, which is caught below.
                // In that case no adapter is set.
                val videoList = parseVideos(response)
                findViewById<RecyclerView>(R.id.videoRecyclerview).adapter = VideoPlayerAdapter(videoList, this)
                // An empty list still gets an adapter, which leaves the list blank, and a toast
                // explains why.
                if (videoList.isEmpty()) {
                    toast(this, "No videos found!")
                }
            } catch (e: JSONException) {
                toast(this, "Unable to load videos!")
            }
        }, Response.ErrorListener { error ->
            loadingDialog.hideDialog()
            // Shows the VolleyError's own text, whatever the cause (timeout, HTTP status or no
            // connection).
            toast(this, error.toString())
        })

        // The tag lets the queue cancel this request with cancelAll("Videos").
        request.tag = "Videos"
        // Volley's default number of retries is kept, because repeating a read-only GET cannot
        // duplicate anything. Each attempt gets 30 s.
        request.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)
    }

    /**
     * Reads items[]: id.videoId and snippet title, description, publishTime (publishedAt if
     * absent) and thumbnails.high.url. Items that are not videos (no videoId) are skipped.
     */
    private fun parseVideos(response: String): ArrayList<VideoDetails> {
        val list = ArrayList<VideoDetails>()
        // A body without an "items" array throws here, so the whole load fails rather than showing
        // a partial list.
        val items = JSONObject(response).getJSONArray("items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val videoId = item.optJSONObject("id")?.optString("videoId").orEmpty()
            if (videoId.isEmpty()) continue
            // getJSONObject throws if a video item has no snippet, and one such item aborts the
            // whole list.
            val snippet = item.getJSONObject("snippet")
            // Becomes "" if thumbnails, high or url is missing at any level.
            val thumbnail = snippet.optJSONObject("thumbnails")?.optJSONObject("high")?.optString("url").orEmpty()
            list.add(
                VideoDetails(
                    videoId,
                    snippet.optString("title"),
                    snippet.optString("description"),
                    thumbnail,
                    snippet.optString("publishTime", snippet.optString("publishedAt"))
                )
            )
        }
        // Rows keep the order of the server's items, minus the skipped ones.
        return list
    }
}
