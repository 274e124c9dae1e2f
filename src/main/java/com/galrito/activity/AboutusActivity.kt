/*
 * Shows an about screen whose content comes from the server. onCreate hides the content and bottom
 * bar, checks connectivity once, and if a network is available posts the session token. A status-1
 * reply stores the story, ideals and motto texts in fields, fills the title, the image and a
 * horizontal inspiration slider, and reveals the hidden views. Nine tappable labels, three per
 * section, all lead to onClick. onClick sets selectedPosition to 1, 2 or 3, toggles the part1 to
 * part3 layouts, redraws the three indicator images and swaps the content text to the matching
 * stored string.
 */
package com.galrito.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.InspirationSliderAdapter
import com.galrito.healper.RoundRectCornerImageView
import com.galrito.healper.SessionManager
import com.galrito.model.InspirationPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import org.json.JSONObject

/**
 * The activity is its own click listener, so the nine section labels share the one onClick handler
 * below.
 */
class AboutusActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created on first access, which is the showDialog call in getAboutPageDetails.
     */
    val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * 1 means story, 2 means ideals and 3 means motto; it keeps its last value when onClick sees
     * an id outside the nine branches.
     */
    private var selectedPosition = 1
    /**
     * These three texts stay empty until a status-1 reply, so tapping a section before then shows
     * blank content.
     */
    private var our_story: String = ""
    private var ideals: String = ""
    private var our_motto: String = ""
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Read once in onCreate; a later change in connectivity does not start a fetch from this
     * activity.
     */
    private var network: Boolean? = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aboutus)
        // Content and bottom bar appear only on a status-1 reply, so an offline or failed load
        // leaves just the header visible.
        findViewById<ScrollView>(R.id.mainLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.bottmLayout).visibility = View.GONE
        networkChangeReceiver = NetworkChangeReceiver(this@AboutusActivity)
        network = networkChangeReceiver.isNetworkAvailable()


        // Back control: finishes the activity with the right-in/left-out animation pair.
        findViewById<LinearLayout>(R.id.linearLayout).setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        // Each group of three labels maps to one section in onClick, so all three labels in a
        // group have the same effect.
        findViewById<TextView>(R.id.story_part1).setOnClickListener(this);
        findViewById<TextView>(R.id.story_part2).setOnClickListener(this);
        findViewById<TextView>(R.id.story_part3).setOnClickListener(this);
        findViewById<TextView>(R.id.ideals_part1).setOnClickListener(this);
        findViewById<TextView>(R.id.ideals_part2).setOnClickListener(this);
        findViewById<TextView>(R.id.ideals_part3).setOnClickListener(this);
        findViewById<TextView>(R.id.motto_part1).setOnClickListener(this);
        findViewById<TextView>(R.id.motto_part2).setOnClickListener(this);
        findViewById<TextView>(R.id.motto_part3).setOnClickListener(this);
        if (network!!) {
            getAboutPageDetails()
        } else {
            // Offline path only shows a snackbar; nothing here retries, so the content stays
            // hidden for this instance.
            snackbar(
                findViewById<LinearLayout>(R.id.linearLayout),
                getString(R.string.network_error)
            )
        }
    }

    /**
     * POSTs to ROOT_URL + "custom/getAboutUs" with the token from getParams; the loading dialog is
     * shown before queueing and hidden in both the success and error listeners.
     */
    private fun getAboutPageDetails() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue

        loadingDialog.showDialog()
        var myReq: StringRequest = object : StringRequest(
            Request.Method.POST,
            Constants.ROOT_URL + "custom/getAboutUs",
            Response.Listener { ServerResponse ->
                loadingDialog.hideDialog()
                val jObj = JSONObject(ServerResponse)
                val status = jObj.getInt("status")

                // Only status 1 counts as success; any other value shows the toast and leaves the
                // views hidden.
                if (status == 1) {
                    findViewById<ScrollView>(R.id.mainLayout).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bottmLayout).visibility = View.VISIBLE
                    // The "result" object must carry our_story, ideals, our_motto, inspiration,
                    // title and image; the raw reply string is parsed again for each read.
                    our_story = JSONObject(ServerResponse).getJSONObject("result").getString("our_story")
                    ideals =JSONObject(ServerResponse).getJSONObject("result").getString("ideals")
                    our_motto =  JSONObject(ServerResponse).getJSONObject("result").getString("our_motto")
                    val gson = Gson()


                    val jsonArray = JSONObject(ServerResponse).getJSONObject("result").getJSONArray("inspiration")
                    // TypeToken keeps the generic list type for Gson, which a plain class literal
                    // would lose to erasure.
                    val listType = object : TypeToken<ArrayList<InspirationPojo?>?>() {}.type
                    val inspirationList= gson.fromJson<ArrayList<InspirationPojo>>(jsonArray.toString(), listType)
                    val horizontalLayoutManager =   LinearLayoutManager(
                        this,
                        LinearLayoutManager.HORIZONTAL,
                        false)


                    // The horizontal manager makes the slider scroll sideways; setHasFixedSize
                    // tells RecyclerView that adapter changes will not resize the view itself.
                    findViewById<RecyclerView>(R.id.sliderRecyclerview).layoutManager= horizontalLayoutManager
                    findViewById<RecyclerView>(R.id.sliderRecyclerview).setHasFixedSize(true)
                    val adapter = InspirationSliderAdapter(this, inspirationList)
                    findViewById<RecyclerView>(R.id.sliderRecyclerview).adapter = adapter
                    // Content starts on the story, matching the initial selectedPosition of 1.
                    findViewById<TextView>(R.id.content).text = our_story
                    findViewById<TextView>(R.id.tvTitle).setText( JSONObject(ServerResponse).getJSONObject("result").getString("title"))
                    // Glide loads the image URL asynchronously into the rounded-corner view, so
                    // the image can appear after the texts.
                    Glide.with(this).load(JSONObject(ServerResponse).getJSONObject("result").getString("image")).into(findViewById<RoundRectCornerImageView>(R.id.aboutImage))


                } else {
                    toast(this, "Unable to fetch data!")
                }

            },

            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                // Volley errors, including a timeout after all retries, are shown as the error's
                // raw text.
                toast(this, error.toString())

            }) {

            // Volley sends this map as the form body of the POST; the token is read from
            // SessionManager when the request is built for sending.
            override fun getParams(): Map<String, String>? {

                val map: MutableMap<String, String> = HashMap()
                map["token"] = SessionManager(this@AboutusActivity).getKeyToken()!!
                return map
            }

        }
        // The tag lets code with the queue cancel this request through cancelAll("AboutUs").
        myReq.setTag("AboutUs")
        // 30000 ms is the timeout of the first attempt; Volley's default backoff multiplier
        // lengthens it on each default retry.
        val socketTimeout = 30000
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        myReq.setRetryPolicy(policy)
        requestQueue.add(myReq)
    }

    /**
     * ellipse1 marks the selected indicator and ellipse2 the other two; for position 2, img2 gets
     * ellipse1 while img1 and img3 get ellipse2. Values outside 1 to 3 leave all three images
     * unchanged.
     */
    private fun setBottomImage(position: Int) {
        when (position) {
            1 -> {
                Glide.with(this).load(R.drawable.ellipse1).into(findViewById<ImageView>(R.id.img1))
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img2))
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img3))
            }
            2 -> {
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img1))
                Glide.with(this).load(R.drawable.ellipse1).into(findViewById<ImageView>(R.id.img2))
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img3))
            }
            3 -> {
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img1))
                Glide.with(this).load(R.drawable.ellipse2).into(findViewById<ImageView>(R.id.img2))
                Glide.with(this).load(R.drawable.ellipse1).into(findViewById<ImageView>(R.id.img3))
            }
        }
    }

    /**
     * For example, tapping ideals_part3 shows part2, hides part1 and part3 and sets position 2, so
     * the steps after the when put ideals into the content view.
     */
    override fun onClick(view: View?) {
        when(view!!.id){

            R.id.story_part1 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                selectedPosition = 1
            }
            R.id.story_part2 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                selectedPosition = 1
            }
            // The position is set before the visibility changes here, unlike the sibling branches,
            // but the end state is the same.
            R.id.story_part3 -> {
                selectedPosition = 1
                findViewById<LinearLayout>(R.id.part1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
            }

            R.id.ideals_part1 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                selectedPosition = 2
            }
            R.id.ideals_part2 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                selectedPosition = 2
            }
            R.id.ideals_part3 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.part3).visibility = View.GONE
                selectedPosition = 2
            }

            R.id.motto_part1 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.VISIBLE
                selectedPosition = 3
            }
            R.id.motto_part2 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.VISIBLE
                selectedPosition = 3
            }
            R.id.motto_part3 -> {
                findViewById<LinearLayout>(R.id.part1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.part3).visibility = View.VISIBLE
                selectedPosition = 3
            }



        }

        // Runs after the when for every click, so even an unmatched id redraws the indicators and
        // content for the current position.
        setBottomImage(selectedPosition)

        // The text comes from the stored fields with no network call; it is empty if the fetch has
        // not yet succeeded.
        when(selectedPosition){
            1 -> {
                findViewById<TextView>(R.id.content).text = our_story
            }

            2-> {
                findViewById<TextView>(R.id.content).text = ideals
            }
            3-> {
                findViewById<TextView>(R.id.content).text = our_motto
            }

        }
    }
}
