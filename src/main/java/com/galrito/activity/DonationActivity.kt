/*
 * Shows a donation screen with server-supplied title, text and image, an embedded web form, and an
 * amount field whose value goes to DonationPopup. The network check runs once in onCreate, and the
 * server request is made only when that check reports a connection. Four panels swap which layouts
 * are visible, and one of them also switches the bottom section. The bottom navigation items all
 * go through onClick, and each one starts another screen and closes this one. onResume empties the
 * amount field every time the screen comes to the foreground.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.galrito.dialogs.DonationPopup
import com.galrito.healper.RoundRectCornerImageView
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast

import org.json.JSONObject

class DonationActivity : AppCompatActivity(),
    View.OnClickListener {
    /**
     * Created in onCreate and used only for the single availability check there; as a lateinit it
     * must not be read before onCreate runs.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Built on first use with this activity as context. It is shown before the request and hidden
     * in both the success and error listeners, so the dialog never stays up after a reply.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }
    /**
     * Starts as false and is overwritten in onCreate before the !! read, so the null case is not
     * reached in the shown flow.
     */
    private var network: Boolean? = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donation)
        networkChangeReceiver =
            NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()
        findViewById<RelativeLayout>(R.id.toolbar)
.setOnClickListener {
            overridePendingTransition(
                R.anim.right_in,
                R.anim.left_out
            )
            finish()
        }
        findViewById<LinearLayout>(R.id.donate_now)
            .setOnClickListener {
                // Only emptiness is checked: any non-empty text, for example "0" or "abc", is
                // passed to DonationPopup unchanged as a string. Empty input instead marks the
                // field with an error and moves focus to it.
                if (findViewById<EditText>(R.id.showPrice).text.toString().length == 0) {
                    findViewById<EditText>(R.id.showPrice).error =
                        "Please Enter Amount"
                    findViewById<EditText>(R.id.showPrice).requestFocus()
                } else {
                    DonationPopup(
                        this,
                        findViewById<EditText>(R.id.showPrice).text.toString()
                    ).showDialog()
                }
            }
        findViewById<LinearLayout>(R.id.home)
            .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.shopping)
            .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.profile)
            .setOnClickListener(this)
        findViewById<LinearLayout>(R.id.patrikaView)
            .setOnClickListener(this)
        // Tapping layout1 hides layout1 and layout3, shows layout2 and layout4, and shows
        // bottmLayout while hiding bottmLayout2.
        findViewById<LinearLayout>(R.id.layout1)
            .setOnClickListener {
                findViewById<LinearLayout>(R.id.layout1).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout2).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout3).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout4).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.bottmLayout2).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.bottmLayout).visibility =
                    View.VISIBLE
            }
        // layout2 and layout4 set the same state: layout1 and layout3 visible, layout2 and layout4
        // hidden, bottmLayout shown.
        findViewById<LinearLayout>(R.id.layout2)
            .setOnClickListener {
                findViewById<LinearLayout>(R.id.layout1).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout2).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout3).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout4).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.bottmLayout2).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.bottmLayout).visibility =
                    View.VISIBLE
            }
        // Same panel swap as layout1, but the bottom sections are reversed. Only this handler
        // brings bottmLayout2 into view.
        findViewById<LinearLayout>(R.id.layout3)
            .setOnClickListener {
                findViewById<LinearLayout>(R.id.layout1).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout2).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout3).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout4).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.bottmLayout2).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.bottmLayout).visibility =
                    View.GONE
            }
        findViewById<LinearLayout>(R.id.layout4)
            .setOnClickListener {
                findViewById<LinearLayout>(R.id.layout1).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout2).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.layout3).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.layout4).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.bottmLayout2).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.bottmLayout).visibility =
                    View.VISIBLE
            }
        // The form is embedded as inline HTML wrapping an iframe with a fixed 550px height. No
        // encoding is passed to loadData.
        findViewById<WebView>(R.id.webview)
            .loadData(
                "<iframe frameborder=\"0\" style=\"height:550px;width:99%;border:none;\" src='https://forms.zohopublic.in/exampleorg/form/Donation/formperma/FORM_PERMA_ID'></iframe>",
                "text/html",
                null
            )
        // JavaScript is switched on for this WebView, so scripts inside the embedded page can run.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled =
            true
        // When offline, no request is sent and no message is shown, so the text and image views
        // keep their layout defaults.
        if (network!!) {
            getDonationPage()
        }
    }

	override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a freshly opened screen and a returning one
        // both start with an empty amount.
        findViewById<EditText>(R.id.showPrice).setText("")
    }

	/**
	 * POSTs the session token to ROOT_URL plus custom/getDonation and fills the title, content and
	 * image from the JSON reply. The response string is parsed again for each field that is read.
	 */
	private fun getDonationPage() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url: String = Constants.ROOT_URL + "custom/getDonation"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            com.android.volley.Response.Listener { response ->
                loadingDialog.hideDialog()
                Log.d(
                    "@@@",
                    response
                )
                // A status of 1 means success. The expected shape is result.content, result.title
                // and result.gallery[0].url.url for the image. The JSONObject getters throw if any
                // of these keys is missing or the gallery array is empty.
                if (JSONObject(response).getInt("status") == 1) {
                    findViewById<TextView>(R.id.content).text =
                        JSONObject(response).getJSONObject("result")
                            .getString("content")
                    findViewById<TextView>(R.id.tvTitle).text =
                        JSONObject(response).getJSONObject("result")
                            .getString("title")
                    Glide
                        .with(this)
                        .load(
                            JSONObject(response).getJSONObject("result")
                                .getJSONArray("gallery")
                                .getJSONObject(0)
                                .getJSONObject("url")
                                .getString("url")
                        )
                        .into(findViewById<RoundRectCornerImageView>(R.id.image))
                } else {
                    toast(
                        this,
                        "Unable to fetch data!"
                    )
                }
            },
            com.android.volley.Response.ErrorListener { error: VolleyError ->
                loadingDialog.hideDialog()
                // Any Volley error, such as a timeout or an HTTP failure, is shown to the user as
                // the error's toString text.
                toast(
                    this,
                    error.toString()
                )
            }) {
            // The form body holds a single token field. keyToken is asserted non-null, so a stored
            // session token is required when the request is built.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["token"] = SessionManager(
                    this@DonationActivity
                ).keyToken!!
                return params
            }
        }
        // The tag lets requests be cancelled from the shared queue by this name.
        stringRequest.tag = "Donation"
        // Each attempt waits up to 30 000 ms, using Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30 * 1000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }

    /**
     * Each bottom item starts its target, plays the forward animation and finishes this activity.
     * Any other id falls through the when without action.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // patrikaView and shopping both open ShoppingActivity; they differ only in the FLAG
            // extra, "2" here and "1" for shopping.
            R.id.patrikaView -> {
                val intent =
                    Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
                finish()
            }

            R.id.shopping -> {
                val i =
                    Intent(this, ShoppingActivity::class.java)
                i.putExtra("FLAG", "1")
                startActivity(i)
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
                finish()
            }

            R.id.profile -> {
                startActivity(
                    Intent(
                        this,
                        MyProfileActivity::class.java
                    )
                )
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
                finish()
            }

            // Home opens DashboardActivity without extras, and this screen is closed.
            R.id.home -> {
                startActivity(
                    Intent(
                        this,
                        DashboardActivity::class.java
                    )
                )
                overridePendingTransition(
                    R.anim.left_enter,
                    R.anim.right_out
                )
                finish()
            }


        }
    }
}
