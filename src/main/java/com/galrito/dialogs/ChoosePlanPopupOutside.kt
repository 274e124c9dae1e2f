/*
 * Shows a bottom-anchored plan picker where the user chooses a subscription duration, a delivery
 * medium and a delivery type, then passes the chosen price and variant id on to
 * OutsideCountryAddressActivity. showDialog builds the dialog and three PlanPopupAdapter grids,
 * and each grid reports taps back through getSelectedValues. That callback recomputes
 * selectedPrice and selectedVariantId from two maps keyed "medium#duration", and for some print,
 * By Hand combinations it swaps in prices passed to the constructor. Meanwhile getSubscriptionData
 * asks the server for the user's orders and sets a flag that lets the subscribe button refuse a
 * second Digital plan. showDialog must run before getSelectedValues, because it initialises the
 * lateinit views.
 */
package com.galrito.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.util.Log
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
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.activity.OutsideCountryAddressActivity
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
import org.json.JSONObject

/**
 * Implements PlanPopupAdapter.OnItemClick so the grids can call getSelectedValues. Both distinct
 * lists must be non-empty, and their first entries, joined as "medium#duration", must be a key in
 * the price map, because showDialog reads index 0 and parses the found price with toInt.
 */
class ChoosePlanPopupOutside(
    var c: Activity,
    var attribute_deliverymedium_distinct: ArrayList<PlanPojo>,
    var attribute_subscription_duration_distinct: ArrayList<PlanPojo>,
    var hashMapAttributeValueWithPrice: HashMap<String, String>,
    var hashMapAttributeVariantId: HashMap<String, String>,
    var by_hand_price_1year: String,
    var by_hand_price_2years: String,
    var by_hand_price_5years: String,
    var by_hand_price_lifetime: String,
    var air_mail_1years: String,
    var sea_mail_1year: String
) :
    PlanPopupAdapter.OnItemClick {
    lateinit var durationRecycler: RecyclerView
    lateinit var deliveryRecycler: RecyclerView
    lateinit var delTypeRecycler: RecyclerView
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Used for every displayed price; a selectedPrice of "1200" is shown as ₹1,200.
     */
    private val formatter = DecimalFormat("#,##,##,##,##,##,##0")
    /**
     * Both hold the map value for the current medium#duration pair; they start empty and are first
     * filled by the scans in showDialog.
     */
    private var selectedPrice = ""
    private var selectedVariantId = ""
    var dialog: Dialog? = null
    lateinit var subscribe: LinearLayout
    lateinit var deliveryTypeLayout: LinearLayout
    lateinit var cancleTv: ImageButton
    lateinit var textView1: TextView
    lateinit var textView2: TextView
    lateinit var textView3: TextView
    lateinit var price: TextView
    /**
     * Set by the getUserOrders response when any existing subscription has a Digital delivery
     * medium; read only by the subscribe listener.
     */
    private var hasDigitalSubscription: Boolean = false
    lateinit var chkListitem: CheckBox

    /**
     * Created on first use in getSubscriptionData, and the same instance is hidden by both
     * response callbacks.
     */
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(
            c
        )
    }

    /**
     * Raw names, not the capitalised text shown on screen. The by-hand price override compares
     * against these, so the medium must be exactly "print" and the type exactly "By Hand".
     */
    var selectedDuration: String = ""
    var selectedMedium: String = ""
    private var isDeliveryTypeSelected: Boolean = false
    var selectedType: String = ""
    /**
     * Fixed delivery-type choices, cleared and refilled on each showDialog call so repeated calls
     * do not duplicate them.
     */
    private val deliveryType: ArrayList<PlanPojo> = ArrayList()


    fun showDialog() {
        deliveryType.clear()
        deliveryType.add(PlanPojo("By Hand", false))
        deliveryType.add(PlanPojo("Ordinary Post", false))
        deliveryType.add(PlanPojo("Registered Post", false))

        // The dialog has no title and ignores outside touches and back presses, so only the
        // cancleTv and subscribe listeners dismiss it.
        dialog = Dialog(c)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        networkChangeReceiver = NetworkChangeReceiver(c)
        network = networkChangeReceiver.isNetworkAvailable()
        dialog!!.setContentView(R.layout.choose_plans_popup_layout)
        dialog!!.setCanceledOnTouchOutside(false)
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

        // The request is asynchronous. hasDigitalSubscription stays false until the response
        // arrives, so an early subscribe tap is not blocked.
        getSubscriptionData()


        // Anchors the window to the bottom of the screen. The transparent background lets the
        // layout's own drawing show, and DialogAnimation plays when the dialog opens and closes.
        dialog!!.window.apply {
            val params = this?.attributes
            params!!.gravity = Gravity.BOTTOM
            this!!.attributes = params
        }


        dialog!!.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        dialog!!.window?.attributes?.windowAnimations = R.style.DialogAnimation
        dialog!!.show()

        // Each grid gets its own tag ("DURATION", "DELIVERY", "TYPE"), and getSelectedValues
        // switches on that tag to know which choice changed.
        val durationLayoutManager = GridLayoutManager(c, 2)
        durationRecycler.layoutManager = durationLayoutManager
        durationRecycler.setHasFixedSize(true)
        var adapter =
            PlanPopupAdapter(
                attribute_subscription_duration_distinct,
                c,
                "DURATION",
                0,
                this
            )
        durationRecycler.adapter = adapter


        // Drops every medium whose name contains "registered" or "normal" in any case, so
        // "Registered Post" is hidden while "print" stays. The index-0 defaults below still read
        // the unfiltered list.
        val distinctDataList = ArrayList<PlanPojo>()
        for (i in 0 until attribute_deliverymedium_distinct.size) {
            if (attribute_deliverymedium_distinct[i].name.contains(
                    "registered",
                    ignoreCase = true
                ) ||
                attribute_deliverymedium_distinct[i].name.contains("normal", ignoreCase = true)
            ) {

            } else {
                distinctDataList.add(attribute_deliverymedium_distinct[i])
            }
        }

        val layoutManager = GridLayoutManager(c, 2)
        deliveryRecycler.layoutManager = layoutManager
        deliveryRecycler.setHasFixedSize(true)
        adapter =
            PlanPopupAdapter(
                distinctDataList,
                c,
                "DELIVERY",
                0,
                this
            )
        deliveryRecycler.adapter = adapter

        val delTypeLayoutManager = GridLayoutManager(c, 2)
        delTypeRecycler.layoutManager = delTypeLayoutManager
        delTypeRecycler.setHasFixedSize(true)
        val delTypeAdapter =
            PlanPopupAdapter(
                deliveryType,
                c,
                "TYPE",
                -1,
                this
            )
        delTypeRecycler.adapter = delTypeAdapter


        // Map keys have the form "medium#duration"
        for ((key, value) in hashMapAttributeValueWithPrice) {
            val key_value = key.split("#")
            // Picks the entry whose duration part equals the first duration and whose medium part
            // equals the first unfiltered medium. For example, key "print#1-year" splits into
            // medium "print" and duration "1-year".
            if (key_value[1] == attribute_subscription_duration_distinct[0].name) {
                if (key_value[0] == attribute_deliverymedium_distinct[0].name) {
                    selectedPrice = value
                }
            }
        }
        // Same scan for the variant id that is later sent as variation_id.
        for ((key, value) in hashMapAttributeVariantId) {
            val key_value = key.split("#")
            if (key_value[1] == attribute_subscription_duration_distinct[0].name) {
                if (key_value[0] == attribute_deliverymedium_distinct[0].name) {
                    selectedVariantId = value
                }
            }
        }

        // Initial state: the first duration and first medium are preselected, both in the text
        // views and in the selected fields, matching the price just found.
        price.text = "₹" + formatter.format(selectedPrice.toInt())
        textView1.text = capitalizeString(attribute_subscription_duration_distinct[0].name)
        textView2.text = capitalizeString(attribute_deliverymedium_distinct[0].name)
        selectedDuration = attribute_subscription_duration_distinct[0].name
        selectedMedium = attribute_deliverymedium_distinct[0].name

        // Blocks only when the server reported a Digital subscription and the shown medium reads
        // Digital. Otherwise the dialog closes and the address screen opens with the session's
        // name, email and phone plus the current picks. delivery_type is textView3's text, which
        // only a TYPE pick sets.
        subscribe.setOnClickListener {
            if (hasDigitalSubscription && textView2.text.toString()
                    .equals("Digital", ignoreCase = true)
            ) {
                snackbar(delTypeRecycler, "Digital subscription already taken!")
            } else {
                dialog!!.dismiss()
                val intent = Intent(c, OutsideCountryAddressActivity::class.java)
                intent.putExtra("type", "subscription")
                intent.putExtra("name", SessionManager(c).keyName)
                intent.putExtra("email", SessionManager(c).keyEmail)
                intent.putExtra("phone", SessionManager(c).keyMobile)
                intent.putExtra("price", selectedPrice)
                intent.putExtra("variation_id", selectedVariantId)
                intent.putExtra("delivery_type", textView3.text.toString())
                intent.putExtra("delivery_medium", textView2.text.toString())
                intent.putExtra("subscription_duration", textView1.text.toString())
                c.startActivity(intent)
                c.overridePendingTransition(R.anim.left_enter, R.anim.right_out)
            }

        }

        cancleTv.setOnClickListener {
            dialog!!.dismiss()
        }
        // On check, adds count × 30 to selectedPrice and redisplays it, and flag records the
        // checked state. Every getSelectedValues call resets count to 0. Unchecking only
        // redisplays the current price.
        chkListitem.setOnClickListener {
            flag = (it as CheckBox).isChecked
            if (flag) {
                selectedPrice = (selectedPrice.toInt() + (count * 30)).toString()
                price.text = "₹" + formatter.format(selectedPrice.toInt())

            } else {
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
        }

    }

    /**
     * Callback from the three grids, where type is the tag given to that grid's adapter. Each
     * branch updates the shown text and the matching selected field. The when block that follows
     * may then override the price for print delivered By Hand.
     */
    override fun getSelectedValues(name: String, type: String) {
        var adapter: PlanPopupAdapter
        when (type) {
            "DELIVERY" -> {
                textView2.text = capitalizeString(name)
                selectedMedium = name
                // Media whose name contains "air" or "sea" (case-sensitive) get a duration grid
                // with only the first duration, and any other medium gets the full list. In both
                // cases the duration resets to the first entry, so the lookup below pairs the new
                // medium with that duration.
                if (name.contains("air") || name.contains("sea")) {
                    val temp = ArrayList<PlanPojo>()
                    temp.add(attribute_subscription_duration_distinct[0])
                    adapter =
                        PlanPopupAdapter(
                            temp,
                            c,
                            "DURATION",
                            0,
                            this
                        )
                    durationRecycler.adapter = adapter

                } else {
                    adapter =
                        PlanPopupAdapter(
                            attribute_subscription_duration_distinct,
                            c,
                            "DURATION",
                            0,
                            this
                        )
                    durationRecycler.adapter = adapter
                }

                textView1.text = capitalizeString(attribute_subscription_duration_distinct[0].name)
                selectedDuration = attribute_subscription_duration_distinct[0].name

                // Re-resolves price and variant for the new medium#duration, so medium "print"
                // with duration "1-year" reads key "print#1-year". A pair missing from a map keeps
                // that field's previous value.
                for ((key, value) in hashMapAttributeValueWithPrice) {
                    val key_value = key.split("#")
                    if (key_value[1] == selectedDuration) {
                        if (key_value[0] == selectedMedium) {
                            selectedPrice = value
                        }
                    }
                }
                for ((key, value) in hashMapAttributeVariantId) {
                    val key_value = key.split("#")
                    if (key_value[1] == selectedDuration) {
                        if (key_value[0] == selectedMedium) {
                            selectedVariantId = value
                        }
                    }
                }
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
            "TYPE" -> {
                // Only records the type and shows its layout and grid. No price or variant is
                // looked up here, so the override below is what ties the type to the price.
                selectedType = name
                textView3.text = capitalizeString(name)
                deliveryTypeLayout.visibility = View.VISIBLE
                delTypeRecycler.visibility = View.VISIBLE
                isDeliveryTypeSelected = true
            }
            "DURATION" -> {
                textView1.text = capitalizeString(name)
                selectedDuration = name
                // Same lookup as the DELIVERY branch, now using the picked duration and the
                // current medium.
                for ((key, value) in hashMapAttributeValueWithPrice) {
                    val key_value = key.split("#")
                    if (key_value[1] == selectedDuration) {
                        if (key_value[0] == selectedMedium) {
                            selectedPrice = value
                        }
                    }
                }
                for ((key, value) in hashMapAttributeVariantId) {
                    val key_value = key.split("#")
                    if (key_value[1] == selectedDuration) {
                        if (key_value[0] == selectedMedium) {
                            selectedVariantId = value
                        }
                    }
                }
                price.text = "₹" + formatter.format(selectedPrice.toInt())
            }
        }


        when {
            // For print delivered By Hand, the price comes from the constructor's by-hand values
            // instead of the maps. 1-year uses by_hand_price_1year, 3-years uses
            // by_hand_price_2years, and 5-years and lifetime use their own. For example,
            // "5-years", "print", "By Hand" with by_hand_price_5years "900" shows ₹900.
            // selectedVariantId keeps its map value.
            selectedDuration == "1-year" && selectedMedium == "print" && selectedType == "By Hand" -> {
                chkListitem.visibility = View.GONE
                selectedPrice = by_hand_price_1year
                price.text = "₹" + formatter.format(selectedPrice.toInt())
                // Every branch hides the checkbox and clears count, flag and its check mark, so no
                // surcharge carries over from one pick to the next.
                count = 0
                flag = false
                chkListitem.isChecked = false
            }
            selectedDuration == "3-years" && selectedMedium == "print" && selectedType == "By Hand" -> {
                chkListitem.visibility = View.GONE
                selectedPrice = by_hand_price_2years
                price.text = "₹" + formatter.format(selectedPrice.toInt())
                count = 0
                flag = false
                chkListitem.isChecked = false
            }
            selectedDuration == "5-years" && selectedMedium == "print" && selectedType == "By Hand" -> {
                chkListitem.visibility = View.GONE
                selectedPrice = by_hand_price_5years
                price.text = "₹" + formatter.format(selectedPrice.toInt())
                count = 0
                flag = false
                chkListitem.isChecked = false
            }
            selectedDuration == "lifetime" && selectedMedium == "print" && selectedType == "By Hand" -> {
                chkListitem.visibility = View.GONE
                selectedPrice = by_hand_price_lifetime
                price.text = "₹" + formatter.format(selectedPrice.toInt())
                count = 0
                flag = false
                chkListitem.isChecked = false

            }
            else -> {
                // Any other combination keeps whatever price the map lookup above produced.
                chkListitem.visibility = View.GONE
                count = 0
                flag = false
                chkListitem.isChecked = false
            }
        }
    }

    /**
     * Surcharge state for chkListitem: count is multiplied by 30 in the checkbox listener, and
     * flag mirrors the box's last checked state.
     */
    private var count = 0
    private var flag = false

    /**
     * Posts token and user_id to getUserOrders and scans result.subscription for a Digital
     * delivery medium. The loading dialog is hidden after success, parse failure and network error
     * alike. A status other than 1, an empty array or a parse exception leaves
     * hasDigitalSubscription false.
     */
    private fun getSubscriptionData() {
        val rq: RequestQueue = RequestQueueSingleton.getInstance(c).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getUserOrders"
        val request: StringRequest =
            object : StringRequest(Method.POST, url, Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    val status = jsonObject.getInt("status")
                    if (status == 1) {
                        val resObj = jsonObject.getJSONObject("result")
                        val jsonArray = resObj.getJSONArray("subscription")
                        if (jsonArray.length() == 0) {

                        } else {
                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                val deliveryMedium = obj.getString("deliverymedium")
                                // Stops at the first entry whose medium equals Digital, ignoring
                                // case.
                                if (deliveryMedium.equals("Digital", ignoreCase = true)) {
                                    hasDigitalSubscription = true
                                    break
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {

                }
                loadingDialog.hideDialog()
            }, Response.ErrorListener { error ->
                loadingDialog.hideDialog()
            }) {
                // Volley sends these as the form-encoded POST body. Both values come from
                // SessionManager, and the log prints only the key names.
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["token"] = SessionManager(c).keyToken!!
                    params["user_id"] = SessionManager(c).keyUserId!!
                    Log.d("PARAMS", params.keys.toString())
                    return params
                }
            }
        // The tag allows this request to be cancelled by tag. The timeout is 30000 ms, with
        // Volley's default retry count and backoff multiplier.
        request.tag = "Order-Subscription"
        request.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        rq.add(request)
    }

}
