/*
 * Builds the app's home dashboard. The data comes from a presenter callback and from three direct
 * Volley POST requests: music, notifications and subscription orders. Each request sends the
 * session token and shares one loading dialog. onCreate hides mainContainer, creates the presenter
 * and asks it for dashboard data. getValue reveals the container and fills the slider, book, blog
 * and gallery rows. Each onResume re-reads connectivity into the shared network flag, fetches
 * notifications and music, and listens for local "pushNotification" broadcasts until onPause. View
 * clicks and numbered positions route to other screens, with a subscription check before the
 * magazine screen and a confirmed logout.
 */
package com.galrito.main_mvp

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.youtube.player.YouTubeIntents
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.activity.AboutusActivity
import com.galrito.activity.AllGalleryActivity
import com.galrito.activity.AppointmentListActivity
import com.galrito.activity.ContactUsActivity
import com.galrito.activity.DoctorAppointment
import com.galrito.activity.DonationActivity
import com.galrito.activity.MusicLibraryActivity
import com.galrito.activity.MyProfileActivity
import com.galrito.activity.NotificationsActivity
import com.galrito.activity.PatrikaSubscriptionPageActivity
import com.galrito.activity.ShoppingActivity
import com.galrito.activity.SwanirvarActivity
import com.galrito.activity.ViewAllBlogsActivity
import com.galrito.activity.WebViewActivity
import com.galrito.adapter.AudioAdapter2
import com.galrito.adapter.BlogAdapter
import com.galrito.adapter.FeaturedAdapter
import com.galrito.adapter.GalleryAdapter
import com.galrito.adapter.MainPageSliderAdapter
import com.galrito.adapter.NoticeAdapter
import com.galrito.dialogs.ImagePopup
import com.galrito.dialogs.LogoutDialog
import com.galrito.firebase.NotificationUtils
import com.galrito.healper.SessionManager
import com.galrito.login_mvp.LoginActivity
import com.galrito.model.AudioPojo
import com.galrito.model.BlogsPojo
import com.galrito.model.FeaturedBookPojo
import com.galrito.model.GalleryPojo
import com.galrito.model.MainSliderPojo
import com.galrito.model.NotificationPojo
import com.galrito.others.ChannelActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import com.galrito.utils.toast2
import com.squareup.picasso.Picasso
import com.udbodhan.rkm.R

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_dashboard.*

import org.json.JSONObject

class DashboardActivity : NavigationBarActivity(), MainView, View.OnClickListener {

    /**
     * Set by the first back press and cleared by a delayed task 2500 ms later. A second press
     * while it is still true exits.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Created in onCreate but registered only between onResume and onPause, so push broadcasts are
     * handled only while this screen is resumed.
     */
    private lateinit var mbroadcastReceiver: BroadcastReceiver
    lateinit var mainPresenter: MainPresenter
    var token: String? = null
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network: Boolean = false
    /**
     * One dialog serves the presenter's progress callbacks and all three direct requests; each
     * response and error path hides it.
     */
    private lateinit var loadingDialog: LoadingDialog
    /** Replaced by getNotification's success listener; empty until the first response arrives. */
    var notificationsList = ArrayList<NotificationPojo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // The whole dashboard stays hidden until getValue handles a response with status 1.
        mainContainer.visibility = View.GONE
        loadingDialog= LoadingDialog(this)
        create(getString(R.string.app_name),this)
        mainPresenter = MainPresenter(this, MainIntercepter())
        // The presenter is given this activity as its MainView, whose callbacks (showProgress,
        // hideProgress, getValue, setError) are implemented below.
        mainPresenter.fetchDashboardData(this)
        networkChangeReceiver = NetworkChangeReceiver(this)
        // network is read again on every resume and refresh. The push receiver, setError and
        // getSubscriptionData act on the connectivity seen then.
        network = networkChangeReceiver.isNetworkAvailable()
        // Every one of these views routes to onClick(View), which dispatches on the view id.
        view_all_blogs.setOnClickListener(this)
        view_all_books.setOnClickListener(this)
        view_all_media.setOnClickListener(this)
        shopping.setOnClickListener(this)
        donation.setOnClickListener(this)
        profile.setOnClickListener(this)
        view_live.setOnClickListener(this)
        liveImage.setOnClickListener(this)
        patrikaView.setOnClickListener(this)
        imageBadgeView.setOnClickListener(this)
        books.setOnClickListener(this)
        patrika.setOnClickListener(this)
        doctor.setOnClickListener(this)
        diksha.setOnClickListener(this)
        swanirvar.setOnClickListener(this)
        view_all_music.setOnClickListener(this)

        // Pull to refresh re-reads connectivity and reloads only the presenter's dashboard data.
        // Notifications and music are reloaded on resume, not here.
        swipeToRefresh!!.setOnRefreshListener {
            network = networkChangeReceiver.isNetworkAvailable()
            mainPresenter.fetchDashboardData(this)
            // The refresh spinner is cleared right after the request is handed to the presenter,
            // not when its response arrives.
            swipeToRefresh!!.setRefreshing(false)
        }

        // Reacts only to the "pushNotification" action. It toasts the pushed text and then
        // refetches notifications so the badge and notice row pick up the new item.
        mbroadcastReceiver = object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "pushNotification") {
                    // The sender must include a "data" string extra; without it the !! assertion
                    // throws inside onReceive.
                    val message = intent.getStringExtra("data")!!
                    toast(this@DashboardActivity, message)
                    if (network) {
                        getNotification()
                    } else {
                        snackbar(mainContainer, getString(R.string.network_error))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When offline, notifications and music are not fetched and whatever lists the last
        // successful responses built stay on screen.
        network = networkChangeReceiver.isNetworkAvailable()
        if (network) {
            getNotification()
            fetchMusicData()
        }else {
            snackbar(mainContainer,getString(R.string.network_error))
        }
        // Registered on every resume and removed on every pause, so the receiver is active only
        // while the dashboard is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mbroadcastReceiver, IntentFilter("pushNotification")
        )
        NotificationUtils.clearNotifications(getApplicationContext())
    }

    override fun onPause() {
        super.onPause()
        // Pushes that arrive while the screen is paused are not delivered to this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mbroadcastReceiver)
    }

    /**
     * This posts the session token to custom/audios and fills the horizontal music row from
     * result.audio. A non-empty list shows the music section, and an empty list or a non-1
     * status hides it. A request error only shows a toast and leaves the section as it was.
     */
    private fun fetchMusicData() {
        // All requests go through one shared Volley queue and carry a tag naming their endpoint.
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL+"custom/audios"
        val stringrequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                val mainObject = JSONObject(response)
                loadingDialog.hideDialog()
                if (mainObject.getInt("status") == 1) {
                    val gson = Gson()
                    // The result.audio array is turned back into JSON text and parsed by Gson. The
                    // TypeToken keeps the ArrayList<AudioPojo> element type at runtime.
                    val audioList: ArrayList<AudioPojo> = gson.fromJson(
                        mainObject.getJSONObject("result").getJSONArray("audio").toString(), object : TypeToken<ArrayList<AudioPojo>>() {}.type
                    )
                    // The layout manager and adapter are replaced on every successful response, so
                    // each resume rebuilds the row from the new list.
                    musicRecyclerview!!.layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    musicRecyclerview!!.setHasFixedSize(true)
                    val adapter = AudioAdapter2(audioList!!, this)
                    musicRecyclerview!!.adapter = adapter
                    if (audioList!!.size == 0) {
                        musicLayout!!.visibility = View.GONE
                        musicRecyclerview!!.visibility = View.GONE
                    } else {
                        musicLayout!!.visibility = View.VISIBLE
                        musicRecyclerview!!.visibility = View.VISIBLE
                    }
                } else {
                    musicLayout!!.visibility = View.GONE
                    musicRecyclerview!!.visibility = View.GONE
                }
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                toast(this, error.toString())
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Throws if the session holds no token, because of the !! assertion. The same
                // holds for the token and user_id in the other requests.
                params["token"] = SessionManager(this@DashboardActivity).getKeyToken()!!
                return params
            }
        }
        stringrequest.tag = "Audios"
        // 30000 ms initial timeout, with Volley's default retry count and backoff multiplier; the
        // other two requests use the same policy.
        stringrequest.retryPolicy = DefaultRetryPolicy(
            30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringrequest)
    }

    /**
     * Posts token and user_id to custom/notifications and replaces notificationsList with result.
     * It sets the badge to the unread count and shows the notice row only for a non-empty list. A
     * non-1 status hides the row and leaves the badge unchanged. A request error also hides the
     * row but keeps the previous list.
     */
    private fun getNotification() {
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL+"custom/notifications"
        val stringrequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                loadingDialog.hideDialog()
                // Cleared before parsing, so after a non-1 status the badge tap passes an empty
                // list, not the previous one.
                notificationsList = ArrayList()
                val mainObject = JSONObject(response)
                if (mainObject.getInt("status") == 1) {
                    val gson = Gson()

                    notificationsList = gson.fromJson(
                        mainObject.getJSONArray("result").toString(), object : TypeToken<ArrayList<NotificationPojo>>() {}.type
                    )
                    // Example: is_read values "0", "1", "0" give a badge of 2. An empty list gives
                    // 0, because 0..-1 is an empty range.
                    var count = 0
                    for( i in 0..notificationsList.size-1){
                        // is_read is compared as a string, so only exactly "0" counts as unread.
                        if (notificationsList.get(i).is_read.equals("0")){
                            count++
                        }
                    }
                    imageBadgeView.badgeValue = count
                    noticeRecyclerview!!.layoutManager =
                        LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                    noticeRecyclerview!!.setHasFixedSize(true)
                    val adapter = NoticeAdapter(notificationsList!!, this)
                    noticeRecyclerview!!.adapter = adapter
                    if (notificationsList.isEmpty()) {
                        noticeView.visibility = View.GONE
                        noticeRecyclerview!!.visibility = View.GONE
                    }else{
                        noticeView.visibility = View.VISIBLE
                        noticeRecyclerview!!.visibility = View.VISIBLE
                    }
                } else {
                    noticeView.visibility = View.GONE
                    noticeRecyclerview!!.visibility = View.GONE
                }
            },
            Response.ErrorListener { error ->
                noticeView.visibility = View.GONE
                noticeRecyclerview!!.visibility = View.GONE
                loadingDialog.hideDialog()
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["token"] = SessionManager(this@DashboardActivity).getKeyToken()!!
                params["user_id"] = SessionManager(this@DashboardActivity).getKeyUserId()!!
                return params
            }
        }
        stringrequest.tag = "Notification"
        stringrequest.retryPolicy = DefaultRetryPolicy(
            30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringrequest)
    }

    /**
     * Presenter progress shares the same loadingDialog as the direct requests, so either side can
     * hide it.
     */
    override fun showProgress() {
        loadingDialog.showDialog()
    }

    override fun hideProgress() {
        loadingDialog.hideDialog()
    }

    /**
     * When the last connectivity check says the device is online, every presenter error is
     * treated as a session problem and shows LogoutDialog.
     */
    override fun setError(errResponse: String) {
        if (network) {
            LogoutDialog(this).showDialog()
        }else{
            snackbar(mainContainer, getString(R.string.network_error))
        }
    }

    /**
     * Handles a dashboard response. Status 1 fills the slider, featured book, blog and gallery
     * rows from result. A result of "Unauthorized" opens LogoutDialog, and any other failure
     * status shows a generic toast. A parse failure, such as a missing array, is caught and shown
     * as a toast that includes the exception text.
     */
    override fun getValue(response: String) {
        try {
            val gson = Gson()
            var mainObject = JSONObject(response)
            if (mainObject.getInt("status") == 1) {
                // Revealed before parsing, so if a later array is missing the container stays
                // visible with only the earlier rows filled.
                mainContainer.visibility = View.VISIBLE

                // Main slider
                var sliderList: ArrayList<MainSliderPojo> = gson!!.fromJson(mainObject.getJSONObject("result").getJSONArray("slider").toString(), object : TypeToken<ArrayList<MainSliderPojo>>() {}.type)
                // Each call replaces the layout manager and adapter, so a refresh rebuilds the
                // rows rather than appending.
                sliderRecyclerview!!.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                sliderRecyclerview!!.setHasFixedSize(true)
                var adapter = MainPageSliderAdapter(this,sliderList!!)
                sliderRecyclerview!!.adapter = adapter


                //Featured Book
                var featuredBookList: ArrayList<FeaturedBookPojo> = gson!!.fromJson(mainObject.getJSONObject("result").getJSONArray("featuredBook").toString(), object : TypeToken<ArrayList<FeaturedBookPojo>>() {}.type)
                featuredBookRecyclerview!!.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                featuredBookRecyclerview!!.setHasFixedSize(true)
                var featuredAdapter = FeaturedAdapter(featuredBookList,this)
                featuredBookRecyclerview!!.adapter = featuredAdapter


                //Latest News/Blog Book
                var blogList: ArrayList<BlogsPojo> = gson!!.fromJson(mainObject.getJSONObject("result").getJSONArray("blogs").toString(), object : TypeToken<ArrayList<BlogsPojo>>() {}.type)
                blogsRecyclerview!!.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                blogsRecyclerview!!.setHasFixedSize(true)
                var featuredBlogAdapter = BlogAdapter(blogList,this)
                blogsRecyclerview!!.adapter = featuredBlogAdapter


                //Gallery: the first image is shown large, the rest go to the grid
                var galleryList: ArrayList<GalleryPojo> = gson!!.fromJson(mainObject.getJSONObject("result").getJSONArray("gallery").toString(), object : TypeToken<ArrayList<GalleryPojo>>() {}.type)

                // Example: with five images, the first goes to galleryImg1 and the remaining four
                // fill a two-column grid of two rows.
                if (galleryList!!.size>0) {
                    Picasso.get().load(galleryList.get(0).url).into(galleryImg1)
                    val firstUrl = galleryList.get(0).url
                    // firstUrl is captured before removeAt(0), so the large image's click still
                    // opens that image in ImagePopup.
                    galleryImg1.setOnClickListener { ImagePopup(this).showDialog(firstUrl) }
                    galleryList.removeAt(0)
                }
                // Example: with two images, one remains after the removal, so the grid is not set
                // up and keeps whatever adapter it had; with three, two remain and fill one grid
                // row.
                if (galleryList!!.size>=2){
                    var layoutManager = GridLayoutManager(this,2);
                    galleryRecycler!!.layoutManager = layoutManager
                    galleryRecycler!!.setHasFixedSize(true)
                    var gallaryAdapter = GalleryAdapter(galleryList,this)
                    galleryRecycler!!.adapter = gallaryAdapter
                }
            }else if (mainObject.getString("result").equals("Unauthorized")){
                LogoutDialog(this).showDialog()
            }else{
                toast(this,"Something went wrong!")
            }
        }catch (ex: Exception){
            toast(this,"Something went wrong + $ex")
        }
    }

    /**
     * Location results are ignored by this screen.
     */
    override fun setLocation(response: String) {

    }

    override fun setLocationError(errResponse: String) {
        // Location errors are only logged under the TEST tag.
        Log.d("TEST",errResponse)
    }

    override fun onBackPressed() {
        closeSideDrawer("MAIN")
        // A second press within the 2500 ms window finishes this activity and those below it in
        // the task.
        if (doubleBackToExitPressedOnce) {
            exitApp()
        }
        doubleBackToExitPressedOnce = true
        toast2(this, "Please click BACK again to exit")
        // The Handler is created on the UI thread, where onBackPressed runs. Each press schedules
        // its own reset 2500 ms later.
        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2500)
    }

    /**
     * Maps positions 0 to 12 to screens or to logout. Any other position only closes the side
     * drawer.
     */
    override fun onClick(position: Int) {
        closeSideDrawer("MAIN")
        when (position){
            0-> {
                val intent = Intent(this, ShoppingActivity::class.java)
                // ShoppingActivity receives FLAG "1" or "2"; the same two values are used by the
                // view clicks and by buySubscriptionPlan.
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            1-> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            2-> {
                startActivity(Intent(this, DoctorAppointment::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            3-> {
                startActivity(Intent(this, AppointmentListActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            4-> {
                startActivity(Intent(this, SwanirvarActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            5-> {
                startActivity(Intent(this, MusicLibraryActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            6-> {
                startActivity(Intent(this, ChannelActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            7-> {
                startActivity(Intent(this, AllGalleryActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            8-> {
                startActivity(Intent(this, AboutusActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            9-> {
                startActivity(Intent(this, ContactUsActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            10-> {
                val intent = Intent(this, WebViewActivity::class.java)
                // The terms and privacy pages are files under BASE_URL, shown inside
                // WebViewActivity through its "url" extra.
                intent.putExtra("url",Constants.BASE_URL+"terms_conditions.htm")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            11-> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url",Constants.BASE_URL+"udbodhan_privacy_policy.htm")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            12 -> gotoLogin()
        }
    }

    private fun exitApp() {
        // finishAffinity finishes this activity and every activity below it in the same task.
        finishAffinity()
    }

    /**
     * Asks for confirmation and cannot be cancelled by tapping outside. YES clears the session,
     * opens LoginActivity and finishes the task's activities so back cannot return here. NO only
     * dismisses.
     */
    private fun gotoLogin() {
        var context = this
        var dialog=AlertDialog.Builder(context)
            .setMessage("\u26A0 Do you want to logout?").setCancelable(false)
            .setPositiveButton("YES") { dialog, which ->
                SessionManager(context).clearSession()
                dialog.dismiss()
                startActivity(Intent(context, LoginActivity::class.java))
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                finishAffinity()
            }
            .setNeutralButton("NO") { dialog, which ->
                dialog.dismiss()
            }.show()
        // getButton returns the buttons only after show(), which is why the colours are set on the
        // dialog returned by show().
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.RED)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLUE)
    }

    /**
     * This listener is registered only on the views set up in onCreate, so view is one of those
     * views.
     */
    override fun onClick(view: View?) {
        when(view!!.id) {
            R.id.view_all_blogs-> {
                startActivity(Intent(this, ViewAllBlogsActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.view_all_books-> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.view_all_media-> {
                startActivity(Intent(this, AllGalleryActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.shopping-> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.donation-> {
                startActivity(Intent(this, DonationActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.profile-> {
                startActivity(Intent(this, MyProfileActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.view_live-> {
                startActivity(Intent(this, ChannelActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.liveImage-> {
                startActivity(
                    YouTubeIntents.createUserIntent(
                        this,
                        Constants.YOUTUBE_CHANNEL
                    )
                )

                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.patrikaView-> {
               // patrikaView and patrika both go through the subscription check rather than
               // opening a screen directly.
               getSubscriptionData()
            }
            R.id.imageBadgeView-> {
                val intent = Intent(this, NotificationsActivity::class.java)
                // Passes the latest notificationsList, which is empty if no notification response
                // has arrived yet. ArrayList is Serializable, so the cast holds.
                intent.putExtra("DATA",notificationsList as Serializable)
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.books-> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.patrika-> {
                getSubscriptionData()
            }
             R.id.doctor-> {
                 startActivity(Intent(this, DoctorAppointment::class.java))
                 overridePendingTransition(R.anim.left_enter, R.anim.right_out)
             }
             R.id.diksha-> {
                 startActivity(Intent(this, AppointmentListActivity::class.java))
                 overridePendingTransition(R.anim.left_enter, R.anim.right_out)
             }
             R.id.swanirvar-> {
                 startActivity(Intent(this, SwanirvarActivity::class.java))
                 overridePendingTransition(R.anim.left_enter, R.anim.right_out)
             }
             R.id.view_all_music->{
                 startActivity(Intent(this, MusicLibraryActivity::class.java))
                 overridePendingTransition(R.anim.left_enter, R.anim.right_out)
             }
        }
    }
    /**
     * Stops with a snackbar when the network flag is false. Otherwise it posts token and user_id
     * to custom/getUserOrders. A status-1 response with a non-empty result.subscription array
     * opens PatrikaSubscriptionPageActivity. An empty or missing array, a non-1 status or a
     * request error offers buySubscriptionPlan instead. Only a body that is not JSON ends in the
     * error toast.
     */
    private fun getSubscriptionData() {
        if (!network){
            snackbar(mainContainer,getString(R.string.network_error))
            return
        }
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL+"custom/getUserOrders"
        val stringrequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                try {
                    val mainObject = JSONObject(response)
                    if (mainObject.getInt("status") == 1) {
                        // This inner catch treats a missing result object or subscription array
                        // the same as having no subscription.
                        try {
                            if (mainObject.getJSONObject("result").getJSONArray("subscription").length() == 0){
                                buySubscriptionPlan()
                            }else{
                                val intent = Intent(this, PatrikaSubscriptionPageActivity::class.java)
                                // The full response text is forwarded as the "VAL" extra.
                                intent.putExtra("VAL",response)
                                startActivity(intent)
                                overridePendingTransition( R.anim.left_enter, R.anim.right_out)
                            }
                        }catch (e: Exception){
                            buySubscriptionPlan()
                        }
                    } else {
                        buySubscriptionPlan()
                    }
                } catch (e: Exception) {
                    toast(this, getString(R.string.error_message1))
                }
                // Runs after every branch of the success path, including the error toast, so the
                // dialog is always hidden once a response arrives.
                loadingDialog.hideDialog()
            },
            Response.ErrorListener { error ->
                loadingDialog.hideDialog()
                // A network or server error is handled the same way as having no subscription.
                buySubscriptionPlan()
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["token"] = SessionManager(this@DashboardActivity).getKeyToken()!!
                params["user_id"] = SessionManager(this@DashboardActivity).getKeyUserId()!!
                return params
            }
        }
        stringrequest.tag = "Order-Subscription"
        stringrequest.retryPolicy = DefaultRetryPolicy(
            30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringrequest)
    }

    /**
     * Offers the purchase flow and cannot be dismissed by tapping outside. YES opens
     * ShoppingActivity with FLAG "2". AlertDialog closes itself after either button handler runs.
     */
    private fun buySubscriptionPlan(){
        val dialog= AlertDialog.Builder(this)
            .setMessage("You don't have any subscription plan! Do you want to buy?").setCancelable(false)
            .setPositiveButton("YES") { dialog, which ->
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            .setNeutralButton("NO") { dialog, which ->
                dialog.dismiss()
            }.show()
        // As in gotoLogin, the button colours can only be set once show() has created the buttons.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLUE)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.GREEN)
    }
}
