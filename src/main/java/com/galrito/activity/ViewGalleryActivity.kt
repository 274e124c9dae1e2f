/*
 * Loads gallery entries once in onCreate by posting the session token, and on a status of 1 maps
 * result.gallery to GalleryPojo2 items shown through AllGalleryAdapter.
 */
package com.galrito.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.AllGalleryAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.GalleryPojo2
import com.galrito.utils.Constants
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import org.json.JSONObject

/**
 * Shows the server's gallery ("custom/AllGallery") in a two-column grid.
 */
class ViewGalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_gallery)
        val request = object : StringRequest(Method.POST, Constants.ROOT_URL + "custom/AllGallery", Response.Listener { response ->
            val jsonObject = JSONObject(response)
            // Any status other than 1 shows the toast and leaves the RecyclerView without an
            // adapter.
            if (jsonObject.getInt("status") == 1) {
                // Gson needs the TypeToken's captured ArrayList<GalleryPojo2> type to build typed
                // elements; the JSONArray is handed over as a string.
                val list: ArrayList<GalleryPojo2> = Gson().fromJson(jsonObject.getJSONObject("result").getJSONArray("gallery").toString(), object : TypeToken<ArrayList<GalleryPojo2>>() {}.type)
                findViewById<RecyclerView>(R.id.galleryRecyclerview).layoutManager = GridLayoutManager(this, 2)
                findViewById<RecyclerView>(R.id.galleryRecyclerview).adapter = AllGalleryAdapter(list, this)
            } else {
                toast(this, "No images found!")
            }
        }, Response.ErrorListener { error -> toast(this, error.toString()) }) {
            // The POST body carries only the token from SessionManager; !! throws if none is
            // stored.
            override fun getParams(): Map<String, String> = hashMapOf("token" to SessionManager(this@ViewGalleryActivity).keyToken!!)
        }
        // Queued once per creation; the listener or the error toast runs when the queue delivers
        // the reply.
        RequestQueueSingleton.getInstance(this).requestQueue.add(request)
    }
}
