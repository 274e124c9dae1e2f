/*
 * Collects a shipping address for checkout, prefilled from the saved session, and loads per-state
 * shipping charges from the server into a state spinner. Choosing a state stores its label and
 * price in two fields, which the place-order button then requires. The button checks each field in
 * a fixed order, saves the address to the session and starts PaymentActivity with the address, the
 * cart extras passed in, the chosen charge and the cart total plus that charge. A separate tax
 * request can fill a list of GstPojo rows for a location code.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.healper.SessionManager
import com.galrito.model.GstPojo
import com.galrito.model.ShippingPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.isValidEmail
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import java.math.BigDecimal
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.activity_add_edit_shipping_address_order.*
import org.json.JSONObject

class AddEditShippingAddressOrderActivity : AppCompatActivity() {

    /**
     * Empty means no real state is chosen. The spinner listener sets it, and the place-order check
     * blocks until it is non-empty.
     */
    private var spLocationStr = ""
    private var spPriceStr = ""
    /**
     * Spinner labels, kept parallel to shippingPrice. The placeholder at index 0 shifts every
     * label one place, so shippingPrice[i] belongs to locationCode[i + 1].
     */
    private val locationCode = ArrayList<String>()
    private val shippingPrice = ArrayList<String>()
    val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }
    /**
     * Shows the shipping charge as a whole-rupee number with grouping separators. It is given an
     * Int, so any decimal part is dropped before formatting.
     */
    private val formatter: DecimalFormat = DecimalFormat("#,##,##,##,##,##,##0")
    /**
     * Replaced as a whole when a tax response with status 1 arrives.
     */
    private var gstChargeList:ArrayList<GstPojo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_shipping_address_order)

        etName.setText(SessionManager(this).shipName)
        etEmail.setText(SessionManager(this).shipEmail)
        // etState is filled from the session, but the state saved and sent on comes from the
        // spinner, not from this field.
        etState.setText(SessionManager(this).state)
        etPin.setText(SessionManager(this).pin)
        etContact.setText((SessionManager(this).shipPhone))
        etCity.setText(SessionManager(this).city)
        etAddress.setText(SessionManager(this).address)

        totalPrice.text = "Total \u20B9" + intent.getStringExtra("totalCartPrice")

        // Until this response arrives the spinner has no entries, so spLocationStr stays empty and
        // placing the order is blocked.
        getShippingCharges()

        placeOrder.setOnClickListener {

            // The first failing check sets an error on its field, moves focus there and ends the
            // handler, so only one error shows at a time. The contact and pin checks only count
            // trimmed characters: 10 and 6.
            if (etName.text.toString().trim().isEmpty()) {
                etName.error = "Enter Name"
                etName.requestFocus()
                return@setOnClickListener
            } else if (etContact.text.toString().trim().isEmpty()) {
                etContact.error = "Enter contact"
                etContact.requestFocus()
                return@setOnClickListener
            } else if (etContact.text.toString().trim().length != 10) {
                etContact.error = "Enter valid contact"
                etContact.requestFocus()
                return@setOnClickListener
            }else if (etEmail.text.toString().trim().isEmpty()) {
                etEmail.error = "Enter email address"
                etEmail.requestFocus()
                return@setOnClickListener
            } else if (!(etEmail.text.toString().trim().isValidEmail())) {
                etEmail.error = "Enter valid email address"
                etEmail.requestFocus()
                return@setOnClickListener
            } else if (etCity.text.toString().trim().isEmpty()) {
                etCity.error = "Enter city name"
                etCity.requestFocus()
                return@setOnClickListener
            } else if (etPin.text.toString().trim().isEmpty()) {
                etPin.error = "Enter pin code"
                etPin.requestFocus()
                return@setOnClickListener
            } else if (etPin.text.toString().trim().length != 6) {
                etPin.error = "Enter valid pin code"
                etPin.requestFocus()
                return@setOnClickListener
            } else if (etAddress.text.toString().trim().isEmpty()) {
                etAddress.error = "Enter shipping address"
                etAddress.requestFocus()
                return@setOnClickListener
            } else if (spLocationStr.isEmpty()) {
                snackbar(toolBar, "Please select state")
                return@setOnClickListener
            } else {
                // The checks above trim the text, but the untrimmed text is stored here. The
                // extras below read the values back from the session, so they carry what was
                // stored.
                SessionManager(this).setShippingAddress(
                    etName.text.toString(),
                    etEmail.text.toString(),
                    etContact.text.toString(),
                    spLocationStr,
                    etCity.text.toString(),
                    etPin.text.toString(),
                    etAddress.text.toString()
                )
                val intent = Intent(this, PaymentActivity::class.java)
                intent.putExtra("type", "place_order")
                intent.putExtra("name", (SessionManager(this).shipName))
                intent.putExtra("email", (SessionManager(this).shipEmail))
                intent.putExtra("phone", (SessionManager(this).shipPhone))
                intent.putExtra("pin", (SessionManager(this).pin))
                intent.putExtra("state", (SessionManager(this).state))
                intent.putExtra("city", (SessionManager(this).city))
                intent.putExtra("address", (SessionManager(this).address))
                // The cart extras are passed on unchanged from the intent that started this
                // screen.
                intent.putExtra("totalCartPrice", (this.intent.getStringExtra("totalCartPrice")))
                intent.putExtra("quantity", (this.intent.getStringExtra("quantity")))
                intent.putExtra("product_ids", (this.intent.getStringExtra("product_ids")))
                intent.putExtra("shipCharge", spPriceStr)
                // Both strings are read as decimals, so a price such as "49.50" keeps its paise.
                // spPriceStr matches the current state because the spLocationStr check above blocks
                // placing the order until a state is chosen.
                val orderAmount :BigDecimal = this.intent.getStringExtra("totalCartPrice")!!.toBigDecimal() + spPriceStr.toBigDecimal()
                // For example, "1200" plus "49.50" gives "1249.50". A missing or non-numeric
                // totalCartPrice throws here instead.
                intent.putExtra("orderAmount", (orderAmount.toString()))
                intent.putExtra("ship_location",spLocationStr)
                overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                startActivity(intent)
            }
        }

    }

    /**
     * Shows the loading dialog and POSTs the session token. When status is 1, result.shipping_data
     * is parsed into ShippingPojo rows and handed to selectCategory, which fills the spinner. Any
     * other status shows a toast. Both listeners hide the dialog.
     */
    private fun getShippingCharges() {
        // Instantiate the RequestQueue.
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getShippingCharges"

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener {
            val jsonObject = JSONObject(it)
            Log.d("ShippingCharges", it)
            loadingDialog.hideDialog()

            if (jsonObject.getInt("status") == 1) {
                val gson = Gson()
                val orderList = jsonObject.getJSONObject("result").getJSONArray("shipping_data")
                val listType = object : TypeToken<ArrayList<ShippingPojo>>() {}.type
                val arrayList: ArrayList<ShippingPojo> = gson.fromJson(orderList.toString(), listType)
                selectCategory(arrayList)
            } else {
                toast(this@AddEditShippingAddressOrderActivity, "No result found!")
            }

        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            toast(this@AddEditShippingAddressOrderActivity, it.toString())
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The !! throws if the session has no token.
                params["token"] = SessionManager(this@AddEditShippingAddressOrderActivity).keyToken!!
                return params
            }
        }

        // Add the request to the RequestQueue.
        stringRequest.tag = "GetShippingCharges"
        // Each attempt waits up to 30 seconds, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        queue.add(stringRequest)
    }

    /**
     * Appends one label and one price per row, in server order, and then inserts the placeholder
     * at the front. Positions above 0 therefore map to server row position - 1.
     */
    private fun selectCategory(shipChargeList:ArrayList<ShippingPojo>) {

        val n = shipChargeList.size

        for (i in 0 until n) {
            if (shipChargeList[i].location_name == null) {
                // With no location_name, the label is the text after the first colon of
                // location_code: "A:B" gives "B". A code with no colon throws
                // IndexOutOfBoundsException.
                locationCode.add(shipChargeList[i].location_code.split(":")[1])
            } else {
                locationCode.add(shipChargeList[i].location_name!!)
            }
            shippingPrice.add(shipChargeList[i].price)
        }
        locationCode.add(0, "Please select state")

        val dataAdapter = ArrayAdapter(this, R.layout.new_spinner_item, locationCode)

        spChoice.adapter = dataAdapter
        spChoice.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    spChoice.setSelection(position)
                    if (position > 0) {
                        spLocationStr = spChoice.selectedItem.toString()
                        // Position 3 reads shippingPrice[2], the price of the third server row.
                        spPriceStr = shippingPrice[position-1]
                        // The price is truncated for display: "49.50" shows as "₹49". The full
                        // "49.50" is still what goes into shipCharge and orderAmount.
                        shipCharge.text = "\u20B9" + formatter.format(spPriceStr.toDouble().toInt())
                        shipCharge.visibility = View.VISIBLE
                    }else {
                        // spPriceStr keeps the last price here. This is harmless because an empty
                        // spLocationStr stops the order before spPriceStr is used.
                        spLocationStr = ""
                        shipCharge.visibility = View.GONE
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
    }

    /**
     * POSTs the token and the given location code. On status 1 the top-level result array is
     * parsed into GstPojo rows that replace gstChargeList. Unlike getShippingCharges, a parse
     * failure is caught and logged rather than thrown.
     */
    private fun getTaxForMobile(location:String) {
        // Instantiate the RequestQueue.
        val queue = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getTaxForMobile"

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener {
            // The dialog is hidden before parsing, so a malformed response cannot leave it
            // showing.
            loadingDialog.hideDialog()
            try {
                val jsonObject = JSONObject(it)
                if (jsonObject.getInt("status") == 1) {
                    val gson = Gson()
                    val orderList = jsonObject.getJSONArray("result")
                    val listType = object : TypeToken<ArrayList<GstPojo>>() {}.type
                    val arrayList: ArrayList<GstPojo> = gson.fromJson(orderList.toString(), listType)
                    gstChargeList = arrayList
                } else {
                    toast(this@AddEditShippingAddressOrderActivity, "No result found!")
                }
            } catch (e: Exception) {
                Log.d("TaxForMobile", e.message.toString())
            }

        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            toast(this@AddEditShippingAddressOrderActivity, it.toString())
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["token"] = SessionManager(this@AddEditShippingAddressOrderActivity).keyToken!!
                params["location_code"] = location
                Log.d("PARAMS",params.toString())
                return params
            }
        }

        // Add the request to the RequestQueue.
        stringRequest.tag = "GetTaxForMobile"
        // Uses the same 30-second timeout and default retry settings as the shipping-charge
        // request.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        queue.add(stringRequest)
    }

}
