/*
 * Loads the book list once in onCreate by posting the session token, and on a status of 1 turns
 * result.book into BookPojo items shown through BookAdapter.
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
import com.galrito.adapter.BookAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.BookPojo
import com.galrito.utils.Constants
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import org.json.JSONObject

/**
 * Shows the server's books ("custom/products") in a two-column grid.
 */
class ViewAllBooksActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_books)
        // The request is queued directly from onCreate; the grid stays unset until this listener
        // runs.
        val request = object : StringRequest(Method.POST, Constants.ROOT_URL + "custom/products", Response.Listener { response ->
            val jsonObject = JSONObject(response)
            if (jsonObject.getInt("status") == 1) {
                // The anonymous TypeToken keeps the element type, so Gson yields BookPojo objects;
                // the array is passed as its toString() text to move from org.json to Gson.
                val list: ArrayList<BookPojo> = Gson().fromJson(jsonObject.getJSONObject("result").getJSONArray("book").toString(), object : TypeToken<ArrayList<BookPojo>>() {}.type)
                findViewById<RecyclerView>(R.id.bookRecycler).layoutManager = GridLayoutManager(this, 2)
                findViewById<RecyclerView>(R.id.bookRecycler).adapter = BookAdapter(list, this)
            } else {
                toast(this, "No books found!")
            }
        }, Response.ErrorListener { error -> toast(this, error.toString()) }) {
            // token is the only form field in the POST body; !! throws when no token is stored.
            override fun getParams(): Map<String, String> = hashMapOf("token" to SessionManager(this@ViewAllBooksActivity).keyToken!!)
        }
        // Volley errors end in a toast showing the error's toString() text.
        RequestQueueSingleton.getInstance(this).requestQueue.add(request)
    }
}
