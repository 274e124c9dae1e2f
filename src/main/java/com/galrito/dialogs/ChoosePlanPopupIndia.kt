/*
 * Shows a bottom-anchored plan picker with grids for duration, delivery medium and delivery type,
 * and passes the chosen plan on to AddEditShippingAddressSubsActivity. showDialog builds the views
 * and sets up three PlanPopupAdapter grids, each reporting picks back to getSelectedValues with
 * its grid tag. getSelectedValues works out the price and variant id from the two maps keyed by
 * medium and duration, then, for the print medium once a delivery type is picked, replaces the
 * price with one of the twelve constructor price strings. At the same time getSubscriptionData
 * asks the server for the user's orders and sets hasDigitalSubscription, which the Subscribe
 * button reads to refuse a second Digital plan. The selected* fields hold the raw names used for
 * lookups, while the TextView labels hold the capitalized text that gets sent on.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.activity.AddEditShippingAddressSubsActivity
import com.galrito.adapter.PlanPopupAdapter
import com.galrito.healper.SessionManager
import com.galrito.model.PlanPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.capitalizeString
import com.galrito.utils.snackbar
import com.udbodhan.rkm.R

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Every price string, from the constructor or from hashMapAttributeValueWithPrice, goes through
 * toInt() before display, so each must be plain integer text. Keys of both maps are read as medium
 * before the first '#' and duration after it, so each key needs at least one '#'.
 */
class ChoosePlanPopupIndia(
    var c : Activity,
    var attribute_deliverymedium_distinct : ArrayList<PlanPojo>,
    var attribute_subscription_duration_distinct : ArrayList<PlanPojo>,
    var hashMapAttributeValueWithPrice : HashMap<String, String>,
    var hashMapAttributeVariantId : HashMap<String, String>,
    var by_hand_price_1year : String,
    var by_hand_price_2years : String,
    var by_hand_price_5years : String,
    var by_hand_price_lifetime : String,
    var ordinary_post_1year : String,
    var ordinary_post_2years : String,
    var ordinary_post_5years : String,
    var ordinary_post_lifetime : String,
    var registered_post_1year : String,
    var registered_post_2years : String,
    var registered_post_5years : String,
    var registered_post_lifetime : String
) : PlanPopupAdapter.OnItemClick {

    /**
     * Both are assigned in showDialog, once per call, and are not refreshed while the dialog stays
     * open.
     */
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    private var network: Boolean? = false

    /**
     * A new Dialog replaces this on every showDialog call; the click listeners dereference it with
     * !! and assume it is set.
     */
    var dialog: Dialog? = null

    lateinit var subscribe : LinearLayout
    lateinit var deliveryTypeLayout : LinearLayout
    lateinit var cancleTv : ImageButton
    lateinit var textView1 : TextView
    lateinit var textView2 : TextView
    lateinit var textView3 : TextView
    lateinit var chkListitem : CheckBox
    lateinit var price : TextView
    lateinit var deliveryRecycler: RecyclerView
    lateinit var durationRecycler: RecyclerView
    lateinit var delTypeRecycler: RecyclerView

    /**
     * Every displayed price comes from selectedPrice.toInt(), so no fraction digits ever appear.
     */
    private val formatter = DecimalFormat("#,##,##,##,##,##,##0")

    /**
     * Mirrors the checkbox's checked state. Most getSelectedValues branches reset it to false.
     */
    private var flag : Boolean = false
    private var hasDigitalSubscription = false

    /**
     * Kept as text because it is both shown and sent as an Intent extra. It includes the checkbox
     * surcharge while the box is ticked.
     */
    private var selectedPrice : String = ""
    private var selectedVariantId : String = ""
    /**
     * Multiplier for the 30-per-step surcharge the checkbox adds. The Ordinary Post branches set
     * it to 1, 2 or 3, and every other branch sets it to 0, which makes the checkbox add nothing.
     */
    private var count : Int = 0

    /**
     * These hold raw names as given by the lists, not capitalized. They are compared against the
     * map key halves and the literals in getSelectedValues.
     */
    var selectedDuration : String = ""
    var selectedMedium : String = ""
    var selectedType : String = ""
    private var isDeliveryTypeSelected = false

    /**
     * The three labels must exactly match the selectedType literals in getSelectedValues, or no
     * price override applies.
     */
    private var deliveryType : ArrayList<PlanPojo> = ArrayList()

    /**
     * Created once per popup instance, the first time getSubscriptionData runs.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(c)
    }

    fun showDialog() {
        // Cleared first so that calling showDialog again does not add a second copy of each label.
        deliveryType.clear()
        deliveryType.add(PlanPojo("By Hand", false))
        deliveryType.add(PlanPojo("Ordinary Post", false))
        deliveryType.add(PlanPojo("Registered Post", false))

        dialog = Dialog(c)
        // Android requires this before setContentView below.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        networkChangeReceiver = NetworkChangeReceiver(c)
        network = networkChangeReceiver.isNetworkAvailable()
        dialog!!.setContentView(R.layout.choose_plans_popup_layout)
        dialog!!.setCanceledOnTouchOutside(false)
        // Neither an outside touch nor the back key closes the popup; only cancleTv and a
        // successful Subscribe tap dismiss it.
        dialog!!.setCancelable(false)
        subscribe = dialog!!.findViewById(R.id.subscribe)
        deliveryTypeLayout = dialog!!.findViewById(R.id.deliveryTypeLayout)
        cancleTv = dialog!!.findViewById(R.id.cancleTv)
        textView1 = dialog!!.findViewById(R.id.textView1)
        textView2 = dialog!!.findViewById(R.id.textView2)
        textView3 = dialog!!.findViewById(R.id.textView3)
        chkListitem = dialog!!.findViewById(R.id.chkListitem)
        price = dialog!!.findViewById(R.id.showPrice)
        deliveryRecycler = dialog!!.findViewById(R.id.deliveryRecycler)
        durationRecycler = dialog!!.findViewById(R.id.durationRecycler)
        delTypeRecycler = dialog!!.findViewById(R.id.delTypeRecycler)

        // The request starts before the popup is shown and completes asynchronously, so the
        // loading dialog and this popup are both up while it is in flight.
        getSubscriptionData()

        val window = dialog!!.window
        // The !! throws if the dialog has no window.
        val params = window?.attributes!!
        params.gravity = Gravity.BOTTOM
        window!!.attributes = params
        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation  // Apply animation style
        dialog!!.show()

        // Each of the three grids uses two columns.
        val durationLayoutManager = GridLayoutManager(c, 2)
        durationRecycler.layoutManager = durationLayoutManager
        durationRecycler.setHasFixedSize(true)
        var adapter = PlanPopupAdapter(
            attribute_subscription_duration_distinct,
            c,
            "DURATION",
            0,
            this
        )
        durationRecycler.adapter = adapter

        // This is the same list object as the constructor argument, not the filtered copy. The
        // opening price and the medium label come from the filtered copy's first entry, the one
        // the grid selects. An empty list throws at get(0).
        var mediumAttributes : ArrayList<PlanPojo> = attribute_deliverymedium_distinct
        var deliveryAttributes : ArrayList<PlanPojo> = ArrayList()

        for (attribute in mediumAttributes) {
            // Matching is by substring anywhere in the name, ignoring case, so any medium whose
            // name contains "air" or "sea" is left out of the delivery grid.
            if (attribute.name.contains("air", ignoreCase = true) or attribute.name.contains("sea", ignoreCase = true)) {
                // skip adding to list
            } else {
                deliveryAttributes.add(attribute)
            }
        }

        val deliveryLayoutManager = GridLayoutManager(c, 2)
        deliveryRecycler.layoutManager = deliveryLayoutManager
        deliveryRecycler.setHasFixedSize(true)
        adapter = PlanPopupAdapter(
            deliveryAttributes,
            c,
            "DELIVERY",
            0,
            this
        )
        deliveryRecycler.adapter = adapter

        val delTypeLayoutManager = GridLayoutManager(c, 2)
        delTypeRecycler.layoutManager = delTypeLayoutManager
        delTypeRecycler.setHasFixedSize(true)
        // Until the user picks in this grid, selectedType stays empty and getSelectedValues always
        // takes its final else branch.
        adapter = PlanPopupAdapter(
            deliveryType,
            c,
            "TYPE",
            -1,
            this
        )
        delTypeRecycler.adapter = adapter

        // A key splits into medium before '#' and duration after it; a key like "print#1-year"
        // matches medium "print" with duration "1-year". If several keys match, the last one
        // iterated wins. If none matches, selectedPrice stays empty and toInt() below throws.
        for ((key, value) in hashMapAttributeValueWithPrice) {
            if(key.split("#")[1] == attribute_subscription_duration_distinct.get(0).name) {
                if(key.split("#")[0] == deliveryAttributes.get(0).name) {
                    selectedPrice = value
                }
            }
        }

        // This uses the same key match as the price loop, so the variant id always pairs with the
        // same medium and duration.
        for ((key, value) in hashMapAttributeVariantId) {
            if(key.split("#")[1] == attribute_subscription_duration_distinct.get(0).name) {
                if(key.split("#")[0] == deliveryAttributes.get(0).name) {
                    selectedVariantId = value
                }
            }
        }

        price.text = "₹" + formatter.format(selectedPrice.toInt())
        textView1.text = capitalizeString(attribute_subscription_duration_distinct.get(0).name)
        textView2.text = capitalizeString(deliveryAttributes.get(0).name)
        // The raw names are stored for later lookups, while the labels above hold the capitalized
        // form.
        selectedDuration = attribute_subscription_duration_distinct.get(0).name
        selectedMedium = deliveryAttributes.get(0).name

        subscribe.setOnClickListener {
            // hasDigitalSubscription is set only when getSubscriptionData's response arrives. A
            // tap before then, or after a failed or unparsable response, takes the else branch
            // with no Digital check.
            if(hasDigitalSubscription) {
                // This compares the label, not selectedMedium, ignoring case, so
                // capitalizeString's output still matches.
                if(textView2.text.toString().equals("Digital", ignoreCase = true)) {
                    snackbar(delTypeRecycler, "Digital subscription already taken!")
                } else {
                    dialog!!.dismiss()
                    val addressActivityIntent = Intent(c, AddEditShippingAddressSubsActivity::class.java)
                    addressActivityIntent.putExtra("type", "subscription")
                    // A fresh SessionManager is built for each value read.
                    addressActivityIntent.putExtra("name", SessionManager(c).getKeyName())
                    addressActivityIntent.putExtra("email", SessionManager(c).getKeyEmail())
                    addressActivityIntent.putExtra("phone", SessionManager(c).getKeyMobile())
                    // This sends the current price text, including the 30-per-step surcharge if
                    // the checkbox is ticked.
                    addressActivityIntent.putExtra("price", selectedPrice)
                    addressActivityIntent.putExtra("variation_id", selectedVariantId)
                    // textView3 is written only after a TYPE pick; before that it carries whatever
                    // text the layout gives it.
                    addressActivityIntent.putExtra("delivery_type", textView3.text.toString())
                    addressActivityIntent.putExtra("delivery_medium", textView2.text.toString())
                    addressActivityIntent.putExtra("subscription_duration", textView1.text.toString())
                    c.startActivity(addressActivityIntent)
                    c.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                }
            } else {
                // This branch builds the same Intent and extras as the branch above.
                dialog!!.dismiss()
                val addressActivityIntent = Intent(c, AddEditShippingAddressSubsActivity::class.java)
                addressActivityIntent.putExtra("type", "subscription")
                addressActivityIntent.putExtra("name", SessionManager(c).getKeyName())
                addressActivityIntent.putExtra("email", SessionManager(c).getKeyEmail())
                addressActivityIntent.putExtra("phone", SessionManager(c).getKeyMobile())
                addressActivityIntent.putExtra("price", selectedPrice)
                addressActivityIntent.putExtra("variation_id", selectedVariantId)
                addressActivityIntent.putExtra("delivery_type", textView3.text.toString())
                addressActivityIntent.putExtra("delivery_medium", textView2.text.toString())
                addressActivityIntent.putExtra("subscription_duration", textView1.text.toString())
                c.startActivity(addressActivityIntent)
                c.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }
        }

        cancleTv.setOnClickListener {
            dialog!!.dismiss()
        }

        // A tick adds count*30 and an untick subtracts it. For example, with selectedPrice "500"
        // and count 2, ticking gives "560" and unticking gives "500" again. Setting isChecked in
        // code does not fire this click listener, so the resets in getSelectedValues do not
        // subtract; those branches replace selectedPrice outright.
        chkListitem.setOnClickListener {
            flag = (it as CheckBox).isChecked
            if(flag) {
                selectedPrice = (selectedPrice.toInt() + (count*30)).toString()
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            } else {
                selectedPrice = (selectedPrice.toInt() - (count*30)).toString()
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
        }
    }

    /**
     * Receives a picked name with the tag of the grid it came from, using the tags given to the
     * three adapters in showDialog. After the tag-specific update, the chain below can override
     * the price, visibility and count.
     */
    override fun getSelectedValues(name: String, type: String) {
        when(type) {
            "DURATION" -> {
                textView1.text = capitalizeString(name)
                selectedDuration = name
                for ((key, value) in hashMapAttributeValueWithPrice) {
                    // This uses the current selectedMedium. If no key pairs it with the new
                    // duration, selectedPrice keeps its previous value.
                    if(key.split("#")[1] == selectedDuration) {
                        if(key.split("#")[0] == selectedMedium) {
                            selectedPrice = value
                        }
                    }
                }
                for ((key, value) in hashMapAttributeVariantId) {
                    if(key.split("#")[1] == selectedDuration) {
                        if(key.split("#")[0] == selectedMedium) {
                            selectedVariantId = value
                        }
                    }
                }
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
            "DELIVERY" -> {
                textView2.text = capitalizeString(name)
                selectedMedium = name
                var attributesList : ArrayList<PlanPojo> = ArrayList()
                // The match is case-sensitive. It shows every duration but the last: with 4
                // entries, indices 0 to 2 are listed, and with an empty list the range is empty.
                if(selectedMedium.contains("registered")) {
                    for (index in 0 until  attribute_subscription_duration_distinct.size - 1) {
                        attributesList.add(attribute_subscription_duration_distinct.get(index))
                    }
                    var adapter = PlanPopupAdapter(
                        attributesList,
                        c,
                        "DURATION",
                        0,
                        this
                    )
                    durationRecycler.adapter = adapter
                } else {
                    var adapter = PlanPopupAdapter(
                        attribute_subscription_duration_distinct,
                        c,
                        "DURATION",
                        0,
                        this
                    )
                    durationRecycler.adapter = adapter

                }
                // Duration resets to the first entry of the full list, whichever list the new
                // adapter shows, so a medium change always re-prices at that duration.
                textView1.text = capitalizeString(attribute_subscription_duration_distinct.get(0).name)
                selectedDuration = attribute_subscription_duration_distinct.get(0).name
                for ((key, value) in hashMapAttributeValueWithPrice) {
                    if(key.split("#")[1] == selectedDuration) {
                        if(key.split("#")[0] == selectedMedium) {
                            selectedPrice = value
                        }
                    }
                }
                for ((key, value) in hashMapAttributeVariantId) {
                    if(key.split("#")[1] == selectedDuration) {
                        if(key.split("#")[0] == selectedMedium) {
                            selectedVariantId = value
                        }
                    }
                }
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
            "TYPE" -> {
                selectedType = name
                textView3.text = capitalizeString(name)
                // The delivery type row and grid are only made visible once a TYPE pick arrives.
                deliveryTypeLayout.visibility = View.VISIBLE
                delTypeRecycler.visibility = View.VISIBLE
                this.isDeliveryTypeSelected = true
            }
        }
        // Overrides apply only when selectedMedium is exactly "print" and selectedType is one of
        // the three labels, compared case-sensitively. The "3-years" duration reads the *_2years
        // strings. For example, print, Ordinary Post and 5-years gives ordinary_post_5years with
        // count 3, so ticking the checkbox adds 90.
        if(selectedDuration == "1-year" && selectedMedium == "print" && selectedType == "By Hand") {
            chkListitem.visibility = View.GONE
            selectedPrice = by_hand_price_1year
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "3-years" && selectedMedium == "print" && selectedType == "By Hand") {
            chkListitem.visibility = View.GONE
            selectedPrice = by_hand_price_2years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "5-years" && selectedMedium == "print" && selectedType == "By Hand") {
            chkListitem.visibility = View.GONE
            selectedPrice = by_hand_price_5years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "lifetime" && selectedMedium == "print" && selectedType == "By Hand") {
            chkListitem.visibility = View.GONE
            selectedPrice = by_hand_price_lifetime
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "1-year" && selectedMedium == "print" && selectedType == "Ordinary Post") {
            chkListitem.visibility = View.VISIBLE
            selectedPrice = ordinary_post_1year
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            // With count 1, a tick adds 30.
            count = 1
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "3-years" && selectedMedium == "print" && selectedType == "Ordinary Post") {
            chkListitem.visibility = View.VISIBLE
            selectedPrice = ordinary_post_2years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 2
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "5-years" && selectedMedium == "print" && selectedType == "Ordinary Post") {
            chkListitem.visibility = View.VISIBLE
            selectedPrice = ordinary_post_5years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 3
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "lifetime" && selectedMedium == "print" && selectedType == "Ordinary Post") {
            // Lifetime by Ordinary Post hides the checkbox, and count 0 makes any tick add
            // nothing.
            chkListitem.visibility = View.GONE
            selectedPrice = ordinary_post_lifetime
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            chkListitem.isChecked = false
        } else if(selectedDuration == "1-year" && selectedMedium == "print" && selectedType == "Registered Post") {
            chkListitem.visibility = View.GONE
            selectedPrice = registered_post_1year
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "3-years" && selectedMedium == "print" && selectedType == "Registered Post") {
            chkListitem.visibility = View.GONE
            selectedPrice = registered_post_2years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "5-years" && selectedMedium == "print" && selectedType == "Registered Post") {
            chkListitem.visibility = View.GONE
            selectedPrice = registered_post_5years
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else if(selectedDuration == "lifetime" && selectedMedium == "print" && selectedType == "Registered Post") {
            chkListitem.visibility = View.GONE
            selectedPrice = registered_post_lifetime
            price.text = "₹" + formatter.format(selectedPrice.toInt())
            count = 0
            flag = false
            chkListitem.isChecked = flag
        } else {
            // No override applies here, so the price from the map lookup (or the previous price)
            // stays, and the surcharge is disabled.
            chkListitem.visibility = View.GONE
            count = 0
            flag = false
            chkListitem.isChecked = flag
        }
    }

    /**
     * Posts the session token and user id to custom/getUserOrders. It sets hasDigitalSubscription
     * if any returned subscription has deliverymedium "Digital", ignoring case. A non-1 status, an
     * empty array or a parse error leaves the flag false.
     */
    private fun getSubscriptionData() {
        val queue = RequestQueueSingleton.getInstance(c).requestQueue
        loadingDialog.showDialog()
        val tokenPost: StringRequest = object : StringRequest(Method.POST,
            Constants.ROOT_URL + "custom/getUserOrders", Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)

                    if(jsonObject.getInt("status") == 1) {
                        val jsonObjectResult = jsonObject.getJSONObject("result")
                        val subscriptionArray = jsonObjectResult.getJSONArray("subscription")

                        if (subscriptionArray.length() != 0) {

                            // The loop stops at the first Digital entry, since one match is enough
                            // to set the flag.
                            for (i in 0..subscriptionArray.length() - 1) {

                                val obj = subscriptionArray.getJSONObject(i)

                                if (obj.getString("deliverymedium").equals("Digital", true)){
                                    hasDigitalSubscription = true
                                    break
                                }
                            }
                        }
                    }
                }catch (e: java.lang.Exception) {

                }

                // This runs after both a parsed response and a swallowed parse error. The error
                // listener hides the loading dialog on network failure, so every outcome closes
                // it.
                loadingDialog.hideDialog()
            }, Response.ErrorListener { error ->
                loadingDialog.hideDialog()
            }) {
            // These are sent as the form body of the POST. The !! throws if the session has no
            // token or user id.
            override fun getParams(): Map<String, String> {
                val params : MutableMap<String, String> = HashMap()
                params["token"] = SessionManager(c).getKeyToken()!!
                params["user_id"] = SessionManager(c).getKeyUserId()!!
                return params
            }
        }

        // The tag lets queue.cancelAll("Order-Subscription") drop this request.
        tokenPost.tag = "Order-Subscription"
        // Each attempt has a 30000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        tokenPost.setRetryPolicy(DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        queue.add(tokenPost)
    }

}
