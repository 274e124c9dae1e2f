/*
 * Runs a shop screen with two tabs: a two-column grid of books and a "patrika" subscription panel,
 * both filled by Volley form POSTs. onResume refreshes the cart badge from the session and reloads
 * the books into featuredBookList. Typing in the search box filters that list locally. A choice
 * from SortByPopup comes back through onClickItem, which fetches a sorted list and replaces
 * featuredBookList. The patrika tab calls getPatrikaDetails, which fills the price strings, plan
 * lists and price maps; the choose_plan buttons only open their popups after that has succeeded.
 * patrikaView asks the server for existing subscriptions and either opens them or offers to buy.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.BookAdapter
import com.galrito.dialogs.ChoosePlanPopupIndia
import com.galrito.dialogs.ChoosePlanPopupOutside
import com.galrito.dialogs.SortByPopup
import com.galrito.healper.SessionManager
import com.galrito.login_mvp.LoginActivity
import com.galrito.main_mvp.DashboardActivity
import com.galrito.main_mvp.NavigationBarActivity
import com.galrito.model.BookPojo
import com.galrito.model.CartPojo
import com.galrito.model.PlanPojo
import com.galrito.others.ChannelActivity
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_shoping.*
import org.json.JSONObject
import java.lang.reflect.Type
import java.util.Locale

/**
 * Implements View.OnClickListener for the on-screen buttons and SortByPopup.OnClickItem for the
 * sort choice; the position-based onClick handles side-drawer entries 0 to 12.
 */
class ShoppingActivity : NavigationBarActivity(), View.OnClickListener, SortByPopup.OnClickItem {
    /**
     * Lazy, so the dialog is built once, after the activity exists, and then shared by all four
     * network requests.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
    /**
     * Last chosen sort label, handed back to SortByPopup each time it opens; the starting value
     * "Popularity" maps to filterBy "1" in onClickItem.
     */
    private var selectedSortOption = "Popularity"
    /**
     * Master book list: filter reads it, and a cleared search box rebuilds the adapter from it;
     * getProducts and onClickItem replace it.
     */
    private var featuredBookList: ArrayList<BookPojo> = ArrayList()
    /**
     * Assigned only when a product response succeeds or when the search box is cleared; filter
     * uses it, so a search needs one of these to have run first.
     */
    lateinit var bookAdapter: BookAdapter
    /**
     * The twelve by-hand, ordinary-post and registered-post prices stay empty strings until
     * getPatrikaDetails reads them, and are passed unchanged to ChoosePlanPopupIndia.
     */
    private var by_hand_price_1year = ""
    private var by_hand_price_2years = ""
    private var by_hand_price_5years = ""
    private var by_hand_price_lifetime = ""
    private var ordinary_post_1year = ""
    private var ordinary_post_2years = ""
    private var ordinary_post_5years = ""
    private var ordinary_post_lifetime = ""
    private var registered_post_1year = ""
    private var registered_post_2years = ""
    private var registered_post_5years = ""
    private var registered_post_lifetime = ""
    /**
     * The sea and air mail prices go only to ChoosePlanPopupOutside.
     */
    private var sea_mail_1year = ""
    private var air_mail_1years = ""
    /**
     * Mirrors the badge value set in getCartCount; while it is zero, tapping the cart shows a
     * snackbar instead of opening MyCartActivity.
     */
    private var cartCount = 0
    /**
     * Nullable, but each assignment comes from isNetworkAvailable just before it is read with !!.
     */
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver

    /**
     * Wires the click handlers, the search box, the plan-layout toggles and the cart badge.
     * Loading data is left to onResume, apart from the patrika details when FLAG is "2".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoping)
        val toolbarName = getString(R.string.app_name)
        create(toolbarName, this)

        home_layout.setOnClickListener(this)
        donation.setOnClickListener(this)
        profile.setOnClickListener(this)
        more.setOnClickListener(this)
        book1.setOnClickListener(this)
        book2.setOnClickListener(this)
        patrika1.setOnClickListener(this)
        patrika2.setOnClickListener(this)
        choose_plan.setOnClickListener(this)
        choose_plan2.setOnClickListener(this)
        patrikaView.setOnClickListener(this)

        networkChangeReceiver = NetworkChangeReceiver(this)
        // getProducts and getSubscriptionData read connectivity again before each request.
        network = networkChangeReceiver.isNetworkAvailable()

        // The check reads cartCount as last set by getCartCount, which runs in each onResume.
        imageBadgeView.setOnClickListener {
            if (cartCount == 0) {
                snackbar(home_layout, "🛒 Cart is empty!")
            } else {
                startActivity(Intent(this, MyCartActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
        }

        // The spinner is turned off at once; the loading dialog shown by getProducts covers the
        // wait.
        swipeToRefresh.setOnRefreshListener {
            getProducts()
            swipeToRefresh.isRefreshing = false
        }

        // Drawer position 1 and buySubscriptionPlan send FLAG "2" to open straight on the patrika
        // tab. Any other value, "1" included, keeps the book tab. patrikaLayout is not shown here;
        // getPatrikaDetails shows it when the response has status 1.
        if (intent.getStringExtra("FLAG") == "2") {
            book2.visibility = View.GONE
            patrika2.visibility = View.GONE
            book1.visibility = View.VISIBLE
            patrika1.visibility = View.VISIBLE
            bookLayout.visibility = View.GONE
            swipeToRefresh.isEnabled = false
            swipeToRefresh.isRefreshing = false
            getPatrikaDetails()
        }

        // clear the search text when the drawable at the end of the field is tapped
        editText.setOnTouchListener { _, event ->
            val DRAWABLE_RIGHT = 2
            if (event.action == MotionEvent.ACTION_UP) {
                // compoundDrawables index 2 is the right-hand drawable. The tap counts when its X
                // lies within one drawable width of the field's right edge.
                if (event.rawX >= (editText.right - editText.compoundDrawables[DRAWABLE_RIGHT].bounds.width())) {
                    editText.setText("")
                    return@setOnTouchListener true
                }
            }
            // Returning false lets the field handle every other touch itself, such as focus and
            // cursor placement.
            false
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Non-empty text swaps in the close icon and filters. Empty text restores the search
            // icon and the full list through a new adapter, so clearing the field undoes any
            // filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(applicationContext, R.drawable.ic_baseline_close_24),
                        null
                    )
                    // filter recycler view when text is changed in the edittext
                    filter(s.toString())
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(applicationContext, R.drawable.ic_baseline_search_24),
                        null
                    )
                    // A fresh layout manager and adapter over featuredBookList, the same setup
                    // getProducts uses, rather than resetting the existing adapter.
                    val manager = GridLayoutManager(this@ShoppingActivity, 2)
                    bookRecycler.layoutManager = manager
                    bookRecycler.setHasFixedSize(true)
                    bookAdapter = BookAdapter(featuredBookList, this@ShoppingActivity)
                    bookRecycler.adapter = bookAdapter
                }
            }
        })

        // The four layouts work as two pairs. Tapping layout3 shows layout2 and layout4 and swaps
        // choose_plan for choose_plan2; tapping layout1, layout2 or layout4 goes back to layout1,
        // layout3 and choose_plan. bottmLayout2 is hidden in every case.
        layout1.setOnClickListener {
            layout1.visibility = View.VISIBLE
            layout2.visibility = View.GONE
            layout3.visibility = View.VISIBLE
            layout4.visibility = View.GONE
            bottmLayout2.visibility = View.GONE
            choose_plan2.visibility = View.GONE
            choose_plan.visibility = View.VISIBLE
        }
        layout2.setOnClickListener {
            layout1.visibility = View.VISIBLE
            layout2.visibility = View.GONE
            layout3.visibility = View.VISIBLE
            layout4.visibility = View.GONE
            bottmLayout2.visibility = View.GONE
            choose_plan2.visibility = View.GONE
            choose_plan.visibility = View.VISIBLE
        }
        layout3.setOnClickListener {
            layout1.visibility = View.GONE
            layout2.visibility = View.VISIBLE
            layout3.visibility = View.GONE
            layout4.visibility = View.VISIBLE
            bottmLayout2.visibility = View.GONE
            choose_plan2.visibility = View.VISIBLE
            choose_plan.visibility = View.GONE
        }
        layout4.setOnClickListener {
            layout1.visibility = View.VISIBLE
            layout2.visibility = View.GONE
            layout3.visibility = View.VISIBLE
            layout4.visibility = View.GONE
            bottmLayout2.visibility = View.GONE
            choose_plan2.visibility = View.GONE
            choose_plan.visibility = View.VISIBLE
        }
    }

    /**
     * Case-insensitive substring match on post_title using Locale.ROOT, keeping list order; for
     * example "ab" matches "Lab Notes". Only non-empty text reaches here, and no match gives the
     * adapter an empty list.
     */
    private fun filter(text: String) {
        val filteredlist = ArrayList<BookPojo>()

        for (item in featuredBookList) {
            if (item.post_title.toLowerCase(Locale.ROOT).contains(text.lowercase(Locale.ROOT)))
                filteredlist.add(item)
        }
        bookAdapter.filterList(filteredlist)
    }

    /**
     * Runs on every return to the screen, so the badge picks up changes made in MyCartActivity.
     * The product reload also replaces any sorted list from onClickItem, while selectedSortOption
     * keeps its last label.
     */
    override fun onResume() {
        super.onResume()
        getCartCount()
        getProducts()
    }

    /**
     * Any exception while reading the stored cart is treated as an empty cart, which sets the
     * badge and cartCount to 0.
     */
    private fun getCartCount() {
        var cartPojoList: ArrayList<CartPojo>
        try {
            cartPojoList = SessionManager(this).getGetCartList()
        } catch (e: Exception) {
            cartPojoList = ArrayList()
        }
        imageBadgeView.setBadgeValue(cartPojoList.size)
        cartCount = cartPojoList.size
    }

    /**
     * With a connection, POSTs the session token to custom/products. On status 1 the "book" array
     * becomes featuredBookList and a new two-column adapter; without a connection it only shows a
     * snackbar.
     */
    private fun getProducts() {
        network = networkChangeReceiver.isNetworkAvailable()
        if (!network!!) {
            snackbar(
                home_layout,
                getString(R.string.network_error)
            )
        } else {
            val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
            // Shown before the request is queued; the success and error listeners each hide it.
            loadingDialog.showDialog()
            val str_url = Constants.ROOT_URL + "custom/products"
            val stringRequest = object : StringRequest(
                Method.POST, str_url,
                Response.Listener { response: String ->
                    val jsonObject = JSONObject(response)
                    loadingDialog.hideDialog()
                    if (jsonObject.getInt("status") == 1) {
                        val gson = Gson()
                        // A TypeToken carries the generic list type that erasure would drop, so
                        // Gson can build ArrayList<BookPojo> and not a list of maps.
                        val custListType: Type = object : TypeToken<ArrayList<BookPojo?>?>() {}.type
                        // This endpoint names the array "book", while custom/productSorting names
                        // it "books".
                        featuredBookList = gson.fromJson(
                            jsonObject.getJSONObject("result").getJSONArray("book").toString(),
                            custListType
                        )
                        val manager = GridLayoutManager(this, 2)
                        bookRecycler.layoutManager = manager
                        bookRecycler.setHasFixedSize(true)
                        bookAdapter = BookAdapter(featuredBookList, this)
                        bookRecycler.adapter = bookAdapter
                    } else
                        toast(this, "No blogs found!")
                },
                Response.ErrorListener { error: VolleyError ->
                    loadingDialog.hideDialog()
                    toast(this, error.toString())
                }) {
                // Volley sends this map as the form body. The token comes from SessionManager, and
                // a null token throws at the !!.
                override fun getParams(): Map<String, String> {
                    val hashMap: MutableMap<String, String> = HashMap()
                    hashMap["token"] = SessionManager(this@ShoppingActivity).getKeyToken()!!
                    return hashMap
                }
            }
            // The tag lets the queue cancel requests of this kind together with cancelAll.
            stringRequest.tag = "Products"
            // Initial timeout of 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            requestQueue.add(stringRequest)
        }
    }

    /**
     * Back goes to the inherited closeSideDrawer with the screen key "SHOP" instead of finishing
     * here.
     */
    override fun onBackPressed() {
        closeSideDrawer("SHOP")
    }

    /**
     * Closes the drawer first, then routes by position. Positions 0 and 1 start a new
     * ShoppingActivity with FLAG "1" or "2", 10 and 11 open WebViewActivity on pages under
     * BASE_URL, and 12 asks to log out. Other values do nothing beyond closing the drawer.
     */
    override fun onClick(position: Int) {
        closeSideDrawer("SHOP")
        when (position) {
            0 -> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "1")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            1 -> {
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            2 -> {
                startActivity(Intent(this, DoctorAppointment::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            3 -> {
                startActivity(Intent(this, AppointmentListActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            4 -> {
                startActivity(Intent(this, SwanirvarActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            5 -> {
                startActivity(Intent(this, MusicLibraryActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            6 -> {
                startActivity(Intent(this, ChannelActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            7 -> {
                startActivity(Intent(this, AllGalleryActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            8 -> {
                startActivity(Intent(this, AboutusActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            9 -> {
                startActivity(Intent(this, ContactUsActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            10 -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", Constants.BASE_URL + "terms_conditions.htm")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            11 -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", Constants.BASE_URL + "udbodhan_privacy_policy.htm")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            12 -> {
                gotoLogin()
            }
        }
    }


    /**
     * Logout confirmation. It cannot be cancelled by back or an outside tap, so only YES or NO
     * closes it.
     */
    private fun gotoLogin() {
        val dialog: AlertDialog = AlertDialog.Builder(this@ShoppingActivity)
            .setMessage("⚠ Do you want to logout?")
            .setCancelable(false)
            .setPositiveButton("YES") { dialogInterface, i ->
                SessionManager(this).clearSession()
                dialogInterface.dismiss()
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                // finishAffinity closes this activity and those below it in the task, so back from
                // LoginActivity does not return to the shop.
                finishAffinity()
            }
            .setNeutralButton("NO") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .show()
        // getButton only gives the buttons once show() has run, so the colours are set after it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
        // the below code will set the color of the YES button to the Blue.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE)
    }

    /**
     * These four are filled by a successful getPatrikaDetails response. Until then they are
     * empty, so the choose_plan and choose_plan2 handlers only show their toast.
     */
    var attribute_deliverymedium_distinct: ArrayList<PlanPojo> = ArrayList()
    /**
     * Entries are PlanPojo(value, flag), built in getPatrikaDetails with the flag true only on the
     * first entry.
     */
    var attribute_subscription_duration_distinct: ArrayList<PlanPojo> = ArrayList()
    /**
     * Keys join medium and duration with "#": medium "a" and duration "b" give key "a#b", which
     * maps to the display_price string; hashMapAttributeVariantId uses the same keys for
     * variation_id.
     */
    var hashMapAttributeValueWithPrice: HashMap<String, String> = HashMap()
    var hashMapAttributeVariantId: HashMap<String, String> = HashMap()

    /**
     * Dispatches the bottom bar, plan buttons, sort button, tab switches and subscription check;
     * only home_layout also finishes this activity.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.profile -> {
                startActivity(Intent(this, MyProfileActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.home_layout -> {
                startActivity(Intent(this, DashboardActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                finish()
            }
            R.id.donation -> {
                startActivity(Intent(this, DonationActivity::class.java))
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            R.id.choose_plan -> {
                // Only the delivery-medium list is checked; it is empty before a successful
                // getPatrikaDetails and also when every variation was filtered out.
                if (attribute_deliverymedium_distinct.isEmpty())
                    toast(this, "Unable to get any subscription plan!")
                else
                    ChoosePlanPopupIndia(
                        this,
                        attribute_deliverymedium_distinct!!,
                        attribute_subscription_duration_distinct!!,
                        hashMapAttributeValueWithPrice!!,
                        hashMapAttributeVariantId!!,
                        by_hand_price_1year,
                        by_hand_price_2years,
                        by_hand_price_5years,
                        by_hand_price_lifetime,
                        ordinary_post_1year,
                        ordinary_post_2years,
                        ordinary_post_5years,
                        ordinary_post_lifetime,
                        registered_post_1year,
                        registered_post_2years,
                        registered_post_5years,
                        registered_post_lifetime

                    ).showDialog()
            }
            // Same guard as choose_plan. This popup gets the by-hand prices plus air and sea mail,
            // but not the ordinary-post or registered-post prices.
            R.id.choose_plan2 -> {
                if (attribute_deliverymedium_distinct.isEmpty())
                    toast(this, "Unable to get any subscription plan!")
                else
                    ChoosePlanPopupOutside(
                        this,
                        attribute_deliverymedium_distinct!!,
                        attribute_subscription_duration_distinct!!,
                        hashMapAttributeValueWithPrice!!,
                        hashMapAttributeVariantId!!,
                        by_hand_price_1year,
                        by_hand_price_2years,
                        by_hand_price_5years,
                        by_hand_price_lifetime,
                        air_mail_1years,
                        sea_mail_1year
                    ).showDialog()
            }
            // Passes this activity as the listener, so the chosen label returns through
            // onClickItem.
            R.id.more -> {
                SortByPopup(this, selectedSortOption, this).showDialog()
            }
            // book1 and patrika1 are the buttons shown while the patrika tab is open, and book2
            // and patrika2 while the book tab is open. Both book buttons show the book grid and
            // turn pull-to-refresh back on, since only getProducts refreshes.
            R.id.book1 -> {
                book2.visibility = View.VISIBLE
                patrika2.visibility = View.VISIBLE
                book1.visibility = View.GONE
                patrika1.visibility = View.GONE
                bookLayout.visibility = View.VISIBLE
                patrikaLayout.visibility = View.GONE
                swipeToRefresh.isEnabled = true
                swipeToRefresh.isRefreshing = false
            }
            // Tapped while already on the patrika tab, so it only re-shows patrikaLayout without
            // fetching again.
            R.id.patrika1 -> {
                book2.visibility = View.GONE
                patrika2.visibility = View.GONE
                book1.visibility = View.VISIBLE
                patrika1.visibility = View.VISIBLE
                bookLayout.visibility = View.GONE
                patrikaLayout.visibility = View.VISIBLE
                swipeToRefresh.isEnabled = false
                swipeToRefresh.isRefreshing = false
            }
            R.id.book2 -> {
                book2.visibility = View.VISIBLE
                patrika2.visibility = View.VISIBLE
                book1.visibility = View.GONE
                patrika1.visibility = View.GONE
                bookLayout.visibility = View.VISIBLE
                patrikaLayout.visibility = View.GONE
                swipeToRefresh.isEnabled = true
                swipeToRefresh.isRefreshing = false
            }
            // Switches from books to the patrika tab and fetches details; patrikaLayout stays as
            // it was until a status-1 response makes it visible.
            R.id.patrika2 -> {
                book2.visibility = View.GONE
                patrika2.visibility = View.GONE
                book1.visibility = View.VISIBLE
                patrika1.visibility = View.VISIBLE
                bookLayout.visibility = View.GONE
                swipeToRefresh.isEnabled = false
                swipeToRefresh.isRefreshing = false
                getPatrikaDetails()
            }
            // Starts the subscription check, which either opens the user's subscriptions or offers
            // to buy one.
            R.id.patrikaView -> {
                getSubscriptionData()
            }
        }
    }

    /**
     * POSTs token and user_id to custom/getUserOrders. With status 1 and a non-empty
     * "subscription" array it opens PatrikaSubscriptionPageActivity. An empty array, another
     * status, or a missing key leads to buySubscriptionPlan. A response that is not JSON gives the
     * error_message1 toast.
     */
    private fun getSubscriptionData() {
        network = networkChangeReceiver.isNetworkAvailable()
        if (!network!!) {
            snackbar(
                home_layout,
                getString(R.string.network_error)
            )
        } else {
            val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
            loadingDialog.showDialog()
            val str_url = Constants.ROOT_URL + "custom/getUserOrders"
            val stringRequest = object : StringRequest(
                Method.POST, str_url,
                Response.Listener { response: String ->
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getInt("status") == 1)
                            try {
                                val jsonArray =
                                    jsonObject.getJSONObject("result").getJSONArray("subscription")
                                if (jsonArray.length() == 0)
                                    buySubscriptionPlan()
                                else {
                                    val intent = Intent(
                                        this,
                                        PatrikaSubscriptionPageActivity::class.java
                                    )
                                    // The whole raw response text is passed as the "VAL" extra,
                                    // not just the subscription array.
                                    intent.putExtra("VAL", response)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                                }
                            } catch (e: Exception) {
                                buySubscriptionPlan()
                            }
                        else
                            buySubscriptionPlan()
                    } catch (e: Exception) {
                        toast(this, getString(R.string.error_message1))
                    }
                    // Hidden after either branch, once the buy dialog is shown or the next
                    // activity is started.
                    loadingDialog.hideDialog()
                },
                Response.ErrorListener { error: VolleyError ->
                    loadingDialog.hideDialog()
                    // Every Volley error, server errors included, gets the same network-error
                    // snackbar.
                    snackbar(
                        home_layout,
                        getString(R.string.network_error)
                    )
                }) {
                override fun getParams(): Map<String, String> {
                    val hashMap: MutableMap<String, String> = HashMap()
                    hashMap["token"] = SessionManager(this@ShoppingActivity).getKeyToken()!!
                    hashMap["user_id"] = SessionManager(this@ShoppingActivity).getKeyUserId()!!
                    return hashMap
                }
            }
            stringRequest.tag = "Order-Subscription"
            stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            requestQueue.add(stringRequest)
        }
    }

    /**
     * Offers a purchase when no subscription exists. YES opens a new ShoppingActivity on the
     * patrika tab without finishing this one, so back returns here.
     */
    private fun buySubscriptionPlan() {
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setMessage("You don't have any subscription plan! Do you want to buy?")
            .setCancelable(false)
            .setPositiveButton("YES") { dialogInterface, _ ->
                val intent = Intent(this, ShoppingActivity::class.java)
                intent.putExtra("FLAG", "2")
                startActivity(intent)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
            .setNeutralButton("NO") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLUE)
        // the below code will set the color of the YES button to the Green.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GREEN)
    }

    /**
     * Clearing the search box first fires onTextChanged, which rebuilds the adapter from the
     * current list until the sorted response replaces it. Labels map to filterBy "1" to "4", and
     * an unknown label falls back to "1"; for example "Newest First" sends "4". No connectivity
     * check is made before queuing.
     */
    override fun onClickItem(selectedSortOption: String) {
        editText.setText("")
        val index = when (selectedSortOption) {
            "Popularity" -> "1"
            "Price - Low to High" -> "2"
            "Price - High to Low" -> "3"
            "Newest First" -> "4"
            else -> {
                "1"
            }
        }
        // Stored before the request, so the popup shows the new label even if the request fails.
        this.selectedSortOption = selectedSortOption
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val str_url = Constants.ROOT_URL + "custom/productSorting"
        val stringRequest = object : StringRequest(
            Method.POST, str_url,
            Response.Listener { response: String ->
                val jsonObject = JSONObject(response)
                loadingDialog.hideDialog()
                if (jsonObject.getInt("status") == 1) {
                    val gson = Gson()
                    val custListType: Type = object : TypeToken<ArrayList<BookPojo?>?>() {}.type
                    val tempBookList: ArrayList<BookPojo> = gson.fromJson(
                        jsonObject.getJSONObject("result").getJSONArray("books").toString(),
                        custListType
                    )
                    val manager = GridLayoutManager(this, 2)
                    bookRecycler.layoutManager = manager
                    bookRecycler.setHasFixedSize(true)
                    // The sorted list replaces featuredBookList, so later searches and a cleared
                    // search box keep the sorted order.
                    featuredBookList = tempBookList
                    // tempBookList and featuredBookList are now the same list object, so later
                    // filtering reads the sorted order.
                    bookAdapter = BookAdapter(tempBookList, this)
                    bookRecycler.adapter = bookAdapter
                } else
                    toast(this, "No blogs found!")
            },
            Response.ErrorListener { error: VolleyError ->
                loadingDialog.hideDialog()
                toast(this, error.toString())
            }) {
            override fun getParams(): Map<String, String> {
                val hashMap: MutableMap<String, String> = HashMap()
                hashMap["token"] = SessionManager(this@ShoppingActivity).getKeyToken()!!
                hashMap["filterBy"] = index
                return hashMap
            }
        }
        stringRequest.tag = "Filter-Products"
        stringRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(stringRequest)
    }

    /**
     * POSTs token and id "542" to custom/productDetails. On status 1 it fills the patrika panel
     * (image, title, categories, a fixed notice and an embedded form) and rebuilds the prices,
     * plan lists and maps used by the choose_plan handlers. Any other status only shows a toast.
     */
    private fun getPatrikaDetails() {
        val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val str_url = Constants.ROOT_URL + "custom/productDetails"
        val stringRequest = object : StringRequest(
            Method.POST, str_url,
            Response.Listener { response: String ->
                val jsonObject = JSONObject(response)
                // Logs the full response under the tag "DATA#".
                Log.d("DATA#", response)
                loadingDialog.hideDialog()
                if (jsonObject.getInt("status") == 1) {
                    // The only place patrikaLayout becomes visible after a fetch; patrika2 and the
                    // FLAG "2" path leave it to this line.
                    patrikaLayout.visibility = View.VISIBLE
                    Glide.with(this)
                        .load(jsonObject.getJSONObject("result").getString("images"))
                        .into(ivImage)
                    tvTitle.text = jsonObject.getJSONObject("result").getString("name")
                    bookTitle.text = jsonObject.getJSONObject("result").getString("categories")

                    // An iframe page pointing at a fixed form address, 550px high and 99% wide,
                    // loaded into webview below.
                    val html =
                        "<iframe frameborder=\"0\" style=\"height:550px;width:99%;border:none;\" src='" + "https://forms.example/subscription/contact-form" + "'></iframe>"

                    // The description is fixed text in the code, not a field from the response.
                    description.text = "Dear Subscribers,\n" +
                            "\n" +
                            "We hope this message finds you well. We would like to inform you that the subscription for Sample Journal will remain closed until October 15, 2023. During this time, we will be preparing for the upcoming year, and we appreciate your understanding and patience.\n" +
                            "\n" +
                            "The subscription for the year 2024 will commence from October 16, 2023.\n" +
                            "\n" +
                            "Thank you for your continued support. You may fill up the following form if you wish to subscribe to Sample Journal, our team will connect with you once the system is ready.\n" +
                            "\n" +
                            "Best regards,\n" +
                            "John Sample\n" +
                            "Editor \n" +
                            "Sample Journal"

                    // Loads the HTML string directly with mime type text/html and a null encoding.
                    webview.loadData(
                        html,
                        "text/html",
                        null
                    )

                    webview.settings.javaScriptEnabled = true

                    // New maps and lists on each success, so entries from an earlier response do
                    // not carry over; the two PlanPojo lists are replaced further down.
                    hashMapAttributeValueWithPrice = java.util.HashMap<String, String>()
                    hashMapAttributeVariantId = java.util.HashMap<String, String>()
                    val attribute_deliverymedium_array = java.util.ArrayList<String>()
                    val attribute_subscription_duration_array = java.util.ArrayList<String>()

                    // Each variation must hold an "attributes" object with both attribute keys,
                    // plus display_price and variation_id for the entries that are kept.
                    val jsonArray = jsonObject.getJSONObject("result").getJSONArray("variations")
                    try {
                        // Each price takes element 0 of its array. A missing key or an empty array
                        // is swallowed and leaves the field's earlier value, empty at first. The
                        // fields named 2years read the keys ending in "3years".
                        by_hand_price_1year =
                            jsonObject.getJSONObject("result").getJSONArray("ezine_price_1year")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        by_hand_price_2years =
                            jsonObject.getJSONObject("result").getJSONArray("ezine_price_3years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        by_hand_price_5years =
                            jsonObject.getJSONObject("result").getJSONArray("ezine_price_5years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        by_hand_price_lifetime =
                            jsonObject.getJSONObject("result").getJSONArray("ezine_price_lifetime")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        ordinary_post_1year =
                            jsonObject.getJSONObject("result").getJSONArray("normal_post_1year")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        ordinary_post_2years =
                            jsonObject.getJSONObject("result").getJSONArray("normal_post_3years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        ordinary_post_5years =
                            jsonObject.getJSONObject("result").getJSONArray("normal_post_5years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        ordinary_post_lifetime =
                            jsonObject.getJSONObject("result").getJSONArray("normal_post_lifetime")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        registered_post_1year =
                            jsonObject.getJSONObject("result").getJSONArray("registered_post_1year")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        registered_post_2years =
                            jsonObject.getJSONObject("result").getJSONArray("registered_post_3years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        registered_post_5years =
                            jsonObject.getJSONObject("result").getJSONArray("registered_post_5years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        registered_post_lifetime =
                            jsonObject.getJSONObject("result").getJSONArray("registered_post_lifetime")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    // Air and sea mail prices feed only the choose_plan2 popup.
                    try {
                        air_mail_1years =
                            jsonObject.getJSONObject("result").getJSONArray("air_mail_1years")
                                .getString(0)
                    } catch (e: Exception) {
                    }
                    try {
                        sea_mail_1year =
                            jsonObject.getJSONObject("result").getJSONArray("sea_mail_1year")
                                .getString(0)
                    } catch (e: Exception) {
                    }

                    // Runs 0 to length-1, so an empty array gives the range 0..-1 and no passes.
                    for (k in 0..jsonArray.length() - 1) {
                        val jsonObjectVar = jsonArray.getJSONObject(k)
                        val attributeDeliveryMedium =
                            jsonObjectVar.getJSONObject("attributes")
                                .getString("attribute_pa_deliverymedium")
                        val attribute_subscription_duration =
                            jsonObjectVar.getJSONObject("attributes")
                                .getString("attribute_pa_subscription_duration")

                        // Keeps a variation only when duration and medium are both non-empty and
                        // the medium is not "digital_print". Skipped variations get no price entry
                        // and do not appear in the lists. A repeated medium and duration pair
                        // overwrites the earlier price and id.
                        if (attribute_subscription_duration.isNotEmpty()) {
                            if (attributeDeliveryMedium.isNotEmpty()) {
                                if (attributeDeliveryMedium != "digital_print") {
                                    attribute_deliverymedium_array.add(attributeDeliveryMedium)
                                    attribute_subscription_duration_array.add(
                                        attribute_subscription_duration
                                    )

                                    val display_price = jsonObjectVar.getString("display_price")
                                    val variation_id = jsonObjectVar.getString("variation_id")

                                    hashMapAttributeValueWithPrice[attributeDeliveryMedium + "#" + attribute_subscription_duration] =
                                        display_price
                                    hashMapAttributeVariantId[attributeDeliveryMedium + "#" + attribute_subscription_duration] =
                                        variation_id
                                }
                            }
                        }
                    }

                    // distinct keeps the first-seen order, so [a, b, a] becomes [a, b]; the popups
                    // list options in the order the server sends them.
                    val attribute_deliverymedium_array_unique =
                        attribute_deliverymedium_array.distinct()
                    val attribute_subscription_duration_array_unique =
                        attribute_subscription_duration_array.distinct()
                    attribute_deliverymedium_distinct = java.util.ArrayList<PlanPojo>()
                    attribute_subscription_duration_distinct = java.util.ArrayList<PlanPojo>()
                    // Marks only the first medium, and below the first duration, as true. An empty
                    // list adds nothing, which leads to the choose_plan toast.
                    for (m in attribute_deliverymedium_array_unique.indices) {
                        if (m == 0)
                            attribute_deliverymedium_distinct.add(
                                PlanPojo(
                                    attribute_deliverymedium_array_unique[m],
                                    true
                                )
                            )
                        else
                            attribute_deliverymedium_distinct.add(
                                PlanPojo(
                                    attribute_deliverymedium_array_unique[m],
                                    false
                                )
                            )
                    }
                    for (m in attribute_subscription_duration_array_unique.indices) {
                        if (m == 0)
                            attribute_subscription_duration_distinct.add(
                                PlanPojo(
                                    attribute_subscription_duration_array_unique[m],
                                    true
                                )
                            )
                        else
                            attribute_subscription_duration_distinct.add(
                                PlanPojo(
                                    attribute_subscription_duration_array_unique[m],
                                    false
                                )
                            )
                    }
                } else {
                    // Earlier plan data and patrikaLayout visibility are left as they were.
                    toast(this, "No result found!")
                }
            },
            Response.ErrorListener { error: VolleyError ->
                loadingDialog.hideDialog()
                // Shows the Volley error text itself as the toast message.
                toast(this, error.toString())
            }
        ) {
            override fun getParams(): Map<String, String> {
                val hashMap: MutableMap<String, String> = java.util.HashMap()
                hashMap["token"] = SessionManager(this@ShoppingActivity).getKeyToken()!!
                hashMap["id"] = "542"
                return hashMap
            }
        }
        // Same tag-and-timeout setup as the other requests: a tag for cancelAll and a 30000 ms
        // initial timeout with Volley's default retries and backoff.
        stringRequest.tag = "Patrika-Details"
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(stringRequest)
    }
}
