/*
 * Loads the blog list from the server and shows it as a two-column grid. fetchData shows a loading
 * dialog, queues an authorized Volley GET on the shared request queue, and both the success and
 * error callbacks hide the dialog. On status 1 the blogs array is parsed with Gson and handed to
 * BlogAdapter; otherwise a toast reports that no blogs were found.
 */
package com.galrito.activity

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.BlogAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.BlogsPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import org.json.JSONObject

class LiveTelecastActivity : AppCompatActivity() {
    /**
     * Created on first use, so the dialog is only built once fetchData runs.
     */
    val loadingDialog by lazy { LoadingDialog(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_telecast)
        findViewById<RelativeLayout>(R.id.toolbar).setOnClickListener{
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }
        fetchData()
    }

    private fun fetchData(){
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL+"custom/Allblogs"
        val request = object : StringRequest(Request.Method.GET, url, { response ->
            val jobj = JSONObject(response)
            loadingDialog.hideDialog()
            if(jobj.getInt("status")==1){
                // The TypeToken keeps the element type ArrayList<BlogsPojo> that erasure would
                // lose, so Gson builds BlogsPojo objects from result.blogs.
                val blogList = Gson().fromJson<ArrayList<BlogsPojo>>(jobj.getJSONObject("result").getJSONArray("blogs").toString(), object : TypeToken<ArrayList<BlogsPojo>>() {}.type)
                val layoutManager = GridLayoutManager(this, 2)
                findViewById<RecyclerView>(R.id.liveTelecastRecyclerview).layoutManager = layoutManager
                findViewById<RecyclerView>(R.id.liveTelecastRecyclerview).setHasFixedSize(true)
                val adapter = BlogAdapter(blogList, this)
                findViewById<RecyclerView>(R.id.liveTelecastRecyclerview).adapter = adapter

            }else{
                toast(this, "No blogs found!")
            }

        }, { error ->
            loadingDialog.hideDialog()
            toast(this, error.toString())
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> =
                    HashMap<String, String>()
                val keyToken = SessionManager(this@LiveTelecastActivity).keyToken
                headers["Authorization"] = keyToken!!
                return headers
            }
        }
        // The tag lets the queue cancel this request by name.
        request.tag = "Allblogs"
        // 30-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(request)
    }

}
