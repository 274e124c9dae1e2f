/*
 * Shows an animated splash image, checks connectivity once, and after four seconds either closes
 * with a network error toast or asks the server for the current app version. If the server's
 * version differs from Constants.APP_VERSION, a one-button update dialog opens, and its button
 * opens the store listing. A matching version, a reply that can't be parsed or a request error all
 * lead to proceedNext. proceedNext opens the dashboard when logged in and the intro screen
 * otherwise. The delayed task and the tagged request are both cancelled in onDestroy, so neither
 * fires after the activity is gone.
 */
package com.galrito.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.dialogs.OneButtonDialogNew
import com.galrito.dialogs.UpdateMinorDialog
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.toast
import java.security.MessageDigest
import org.json.JSONArray

class SplashScreen : AppCompatActivity(), OneButtonDialogNew.OneButtonDialogListener,
    UpdateMinorDialog.TwoButtonDialogListener {

    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Sampled once in onCreate and read with !! in the delayed task, so it must be set before that
     * task runs.
     */
    private var network: Boolean? = false
    /**
     * Lazy, so the dialog is built only when getVersion first shows it.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
    /**
     * Main-looper handler, so the delayed block runs on the UI thread; onDestroy clears every
     * message it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mejor =
        "A new version of this App is available. Please update the App for a better experience."
    private var minor = "A new version of this App is available. You may update the App for a better experience."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        slide()
        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        // The network state comes from before the 4000 ms wait, so a connection lost or gained
        // during the splash goes unnoticed.
        handler.postDelayed({
            if (network!!) {
                getVersion()
            } else {
                toast(this, getString(R.string.network_error))
                finish()
            }
        }, 4000)

    }

    // Leaving the splash cancels the wait and the version check, so nothing runs on it afterwards.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        RequestQueueSingleton.getInstance(this).requestQueue.cancelAll("GetAppVersion")
        super.onDestroy()
    }

    private fun printHashKey(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(android.util.Base64.encode(md.digest(), 0))
                Log.i("FileDownloadActivity", "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: java.lang.Exception) {
            Log.e("FileDownloadActivity", "printHashKey()", e)
        }
    }


    private fun slide() {
        val animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.item_animation_fall_down)
        val imageView = findViewById<ImageView>(R.id.image)
        imageView.startAnimation(animation)
    }


    /**
     * Both listeners hide the loading dialog before routing, so it never stays up after a reply or
     * a failure.
     */
    private fun getVersion() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getAppVersion"
        val sr: StringRequest = object : StringRequest(
            Method.GET, url,
            Response.Listener<String> { response ->
                loadingDialog.hideDialog()

                try {
                    val result = response.trim()
                    val jsonArray = JSONArray(result)
                    Log.d("VERSION", jsonArray.toString())
                    // Only the first element's version is read, and any mismatch, higher or lower,
                    // forces the update: server 5 against app 4 shows the dialog. An empty array
                    // or a missing key throws and falls to proceedNext.
                    if (jsonArray.getJSONObject(0).getInt("version") != Constants.APP_VERSION) {
                        updateMajor()
                    } else {
                        proceedNext()
                    }
                } catch (e: Exception) {
                    proceedNext()
                }
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                proceedNext()
            }) {

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val sessionManager = SessionManager(this@SplashScreen)
                // The !! requires a stored token; a null token throws here.
                params["token"] = sessionManager.getKeyToken()!!
                return params
            }
        }
        // The tag matches the cancelAll call in onDestroy.
        sr.setTag("GetAppVersion")
        // Each attempt waits up to 30 s, with Volley's default retry count and backoff multiplier.
        val socketTimeOut = 30000
        val policy =
            DefaultRetryPolicy(socketTimeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        sr.retryPolicy = policy
        requestQueue.add(sr)
    }


    /**
     * Both branches finish the splash after starting the next screen, so Back doesn't return to
     * it.
     */
    private fun proceedNext() {
        if (SessionManager(this).checkLogin()) {
            startActivity(Intent(this, DashboardActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            this.finish()
        } else {
            startActivity(Intent(this, IntroActivity::class.java))
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
            this.finish()
        }
    }

    /**
     * Optional prompt: its negative button continues into the app via proceedNext, and its
     * positive button opens the store.
     */
    private fun updateMinor() {
        val udl = UpdateMinorDialog(this, this)
        udl.setErrorMessage(minor)
        udl.setNegativeButtonText("Ignore for Now")
        udl.setPositiveButtonText("Update Now")
        udl.showDialog()
    }

    /**
     * Mandatory prompt with a single button that opens the store; nothing in this path continues
     * into the app.
     */
    private fun updateMajor() {
        val obdn = OneButtonDialogNew(this, this)
        obdn.setErrorMessage(mejor)
        obdn.setButtonText("Update Now")
        obdn.showDialog()
    }


    /**
     * Either update action opens the store; only the negative button goes on to the next screen.
     */
    override fun onUpdate() {
        redirectToPlayStore()
    }

    override fun onPositiveButtonClick() {
        redirectToPlayStore()
    }

    override fun onNegativeButtonClick() {
        proceedNext()
    }

    /**
     * Tries the web listing first and, if no activity handles it, falls back to the market scheme;
     * a failure of that second start isn't caught.
     */
    private fun redirectToPlayStore() {
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.readerapp")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.example.readerapp")
                )
            )
        }
    }

}
