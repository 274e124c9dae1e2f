/*
 * Shows a list of audio tracks fetched from the server and plays the one the user picks in a
 * JcPlayerView. On creation it checks connectivity once, and only when a network is reported does
 * fetchData post the session token, parse the returned audio array and hand it to AudioAdapter,
 * which calls back into onItemCLick. onItemCLick starts or pauses the player and records that in
 * isPlaying, which onDestroy reads to pause playback before releasing the bundled MediaPlayer.
 */
package com.galrito.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.example.jean.jcplayer.model.JcAudio
import com.example.jean.jcplayer.view.JcPlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.AudioAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.AudioPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import org.json.JSONObject

class MusicLibraryActivity : AppCompatActivity(), AudioAdapter.OnCLickItem {
    val loadingDialog by lazy { LoadingDialog(this) }
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set true when an item starts playback and false when it is paused; onDestroy pauses the
     * player only while this is true.
     */
    private var isPlaying :Boolean = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network : Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_library)

        mediaPlayer = MediaPlayer.create(this,R.raw.sound)

        networkChangeReceiver = NetworkChangeReceiver(this)
        // Connectivity is sampled only here, so a later change does not trigger fetchData, and the
        // !! below throws if this returns null.
        network = networkChangeReceiver.isNetworkAvailable()

        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        if (network!!)
            fetchData()
        else
            findViewById<RelativeLayout>(R.id.toolbar).snackbar(getString(R.string.network_error))
    }

    override fun onBackPressed() {
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
        finish()
    }

    /**
     * Posts the token to ROOT_URL + "custom/audios" and, on status 1, builds the list from
     * result.audio; any other status shows a toast and leaves the list empty.
     */
    private fun fetchData() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/audios"

        val request = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->

            val jsonObject = JSONObject(response)
            loadingDialog.hideDialog()
            if (jsonObject.getInt("status") == 1) {

                val gson = Gson()
                val listType = object : TypeToken<ArrayList<AudioPojo>>() {}.type
                val audioList: ArrayList<AudioPojo> = gson.fromJson(jsonObject.getJSONObject("result").getJSONArray("audio").toString(), listType)
                val mLayoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.musicRecyclerview).layoutManager = mLayoutManager
                findViewById<RecyclerView>(R.id.musicRecyclerview).setHasFixedSize(true)
                val audioAdapter = AudioAdapter(audioList, this, this)
                findViewById<RecyclerView>(R.id.musicRecyclerview).adapter = audioAdapter

            } else {
                toast("No data found!")
            }

        }, Response.ErrorListener { error ->
            loadingDialog.hideDialog()
            toast(error.toString())
        }) {
            // Sent as form fields of the POST; a missing stored token makes the !! throw when
            // Volley builds the request body.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["token"] = SessionManager(this@MusicLibraryActivity).keyToken!!
                return params
            }
        }

        request.tag = "Audios"
        // 30000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    override fun onDestroy() {
        if (isPlaying)
            findViewById<JcPlayerView>(R.id.jcplayer).pause()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * A true status plays the item's music URL under its title, and a false status pauses; both
     * title and music must be non-null for play.
     */
    override fun onItemCLick(obj: AudioPojo, status: Boolean) {
        if (status){
            findViewById<JcPlayerView>(R.id.jcplayer).playAudio(JcAudio.createFromURL(obj.title!!, obj.music!!))
            isPlaying = true
        }else{
            isPlaying =false
            findViewById<JcPlayerView>(R.id.jcplayer).pause()
        }

    }
}
