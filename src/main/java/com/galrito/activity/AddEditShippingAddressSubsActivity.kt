/*
 * Collects a shipping address for a subscription purchase and hands it to PaymentActivity.
 * onCreate reads the subscription extras, prefills the form from SessionManager and then calls
 * getStateList, whose response fills the state spinner through selectCategory. Choosing a real
 * state sets spLocationStr and calls getTaxForMobile for that location. On submit, the form is
 * validated, the address is saved to SessionManager, and PaymentActivity starts: at once for the
 * print medium, or after a confirmation dialog for any other. The spinner listener is the only
 * writer of spLocationStr, and validation blocks submission until it is non-empty.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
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
import kotlinx.android.synthetic.main.activity_add_edit_shipping_address_sub.*
import org.json.JSONObject

class AddEditShippingAddressSubsActivity : AppCompatActivity() {
    /**
     * Lazy, so the dialog is first built when getStateList shows it; both network calls share this
     * one instance.
     */
    val loadingDialog by lazy { LoadingDialog(this) }
    /**
     * Spinner labels: a placeholder at index 0, then one label per ShippingPojo in server order,
     * so label i matches list entry i-1.
     */
    private var locationCode = ArrayList<String>()
    /**
     * Label of the chosen state; empty means the placeholder is selected, and submission is
     * refused.
     */
    private var spLocationStr = ""
    /**
     * Replaced by each successful getTaxForMobile response.
     */
    private var gstChargeList = ArrayList<GstPojo>()
    /**
     * These four values come from the launching intent and are forwarded unchanged to
     * PaymentActivity.
     */
    private var delivery_medium = ""
    private var delivery_type = ""
    private var variation_id = ""
    private var subscription_duration = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_shipping_address_sub)

        // Each of the four extras is required: a missing one makes the non-null assertion throw
        // and the activity crashes on start.
        delivery_medium = intent.getStringExtra("delivery_medium")!!.trim()
        delivery_type = intent.getStringExtra("delivery_type")!!.trim()
        variation_id = intent.getStringExtra("variation_id")!!.trim()
        subscription_duration = intent.getStringExtra("subscription_duration")!!.trim()

        // Each field is prefilled from the values saved on the last submit, so a returning user
        // sees the previous address.
        etName.setText(SessionManager(this).shipName)
        etEmail.setText(SessionManager(this).shipEmail)
        etState.setText(SessionManager(this).state)
        etPin.setText(SessionManager(this).pin)
        etContact.setText(SessionManager(this).shipPhone)
        etCity.setText(SessionManager(this).city)
        etAddress.setText(SessionManager(this).address)

        setAddress.setOnClickListener {
            // Checks run top to bottom, and only the first failing one shows an error or snackbar,
            // so field errors appear one at a time.
            when {
                etName.text.toString().trim().isEmpty() -> {
                    etName.error = "Enter Name"
                    etName.requestFocus()
                }
                etContact.text.toString().trim().isEmpty() -> {
                    etContact.error = "Enter contact"
                    etContact.requestFocus()
                }
                // Length check only, on the trimmed text: a contact must be exactly 10 characters
                // and a pin exactly 6.
                etContact.text.toString().trim().length != 10 -> {
                    etContact.error = "Enter valid contact"
                    etContact.requestFocus()
                }
                etEmail.text.toString().trim().isEmpty() -> {
                    etEmail.error = "Enter email address"
                    etEmail.requestFocus()
                }
                !(etEmail.text.toString().trim().isValidEmail()) -> {
                    etEmail.error = "Enter valid email address"
                    etEmail.requestFocus()
                }
                etCity.text.toString().trim().isEmpty() -> {
                    etCity.error = "Enter city name"
                    etCity.requestFocus()
                }
                etPin.text.toString().trim().isEmpty() -> {
                    etPin.error = "Enter pin code"
                    etPin.requestFocus()
                }
                etPin.text.toString().trim().length != 6 -> {
                    etPin.error = "Enter valid pin code"
                    etPin.requestFocus()
                }
                etAddress.text.toString().trim().isEmpty() -> {
                    etAddress.error = "Enter shipping address"
                    etAddress.requestFocus()
                }
                // The state saved later is this spinner label; the text of etState is prefilled
                // but is neither validated nor saved.
                spLocationStr.isEmpty() -> {
                    snackbar(toolBar, "Please select state")
                }
                else -> {
                    // Saved before the intent is built, because the extras below read name, email,
                    // phone, pin, state, city and address back from SessionManager. The values are
                    // stored untrimmed even though the checks used trimmed text.
                    SessionManager(this).setShippingAddress(
                        etName.text.toString(),
                        etEmail.text.toString(),
                        etContact.text.toString(),
                        spLocationStr,
                        etCity.text.toString(),
                        etPin.text.toString(),
                        etAddress.text.toString()
                    )
                    // Print orders skip the confirmation dialog and forward the price extra
                    // exactly as received.
                    if(delivery_medium.equals("print",ignoreCase = true)){
                        val shipIntent = Intent(this, PaymentActivity::class.java)
                        shipIntent.putExtra("type","subscription")
                        shipIntent.putExtra("price", intent.getStringExtra("price"))
                        shipIntent.putExtra("variation_id", variation_id)
                        shipIntent.putExtra("delivery_medium", delivery_medium)
                        shipIntent.putExtra("delivery_type", delivery_type)
                        shipIntent.putExtra("subscription_duration", subscription_duration)
                        shipIntent.putExtra("name", SessionManager(this).shipName)
                        shipIntent.putExtra("email", SessionManager(this).shipEmail)
                        shipIntent.putExtra("phone", SessionManager(this).shipPhone)
                        shipIntent.putExtra("pin", SessionManager(this).pin)
                        shipIntent.putExtra("state", SessionManager(this).state)
                        shipIntent.putExtra("city", SessionManager(this).city)
                        shipIntent.putExtra("address", SessionManager(this).address)
                        shipIntent.putExtra("ship_location", spLocationStr)
                        startActivity(shipIntent)
                        overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                        // Finishing removes this form from the back stack, so going back from
                        // payment does not return here.
                        finish()
                    }else{
                        var finalPrice = 0.0
                        // The price extra must parse as an integer: "499" becomes 499.0 and is
                        // sent on as "499.0", while a value such as "499.50" makes toInt throw.
                        finalPrice = intent.getStringExtra("price")!!.toInt().toDouble()
                        // The dialog shows the raw price string, not the converted value.
                        var alertMessage = "Payable Price : ₹${intent.getStringExtra("price")}"
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Do you want to proceed?")
                        builder.setMessage(alertMessage)
                        // Not cancelable, so the user must tap Yes or No; No only closes the
                        // dialog and leaves the form filled.
                        builder.setCancelable(false)
                        builder.setPositiveButton("Yes") { _: DialogInterface?, _: Int ->
                            val shipIntent = Intent(this, PaymentActivity::class.java)
                            shipIntent.putExtra("type", "subscription")
                            shipIntent.putExtra("price", finalPrice.toString())
                            shipIntent.putExtra("variation_id", variation_id)
                            shipIntent.putExtra("delivery_medium", delivery_medium)
                            shipIntent.putExtra("delivery_type", delivery_type)
                            shipIntent.putExtra("subscription_duration", subscription_duration)
                            shipIntent.putExtra("name", SessionManager(this).shipName)
                            shipIntent.putExtra("email", SessionManager(this).shipEmail)
                            shipIntent.putExtra("phone", SessionManager(this).shipPhone)
                            shipIntent.putExtra("pin", SessionManager(this).pin)
                            shipIntent.putExtra("state", SessionManager(this).state)
                            shipIntent.putExtra("city", SessionManager(this).city)
                            shipIntent.putExtra("address", SessionManager(this).address)
                            shipIntent.putExtra("ship_location", spLocationStr)
                            startActivity(shipIntent)
                            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
                            finish()
                        }
                        builder.setNeutralButton("No") { dialog: DialogInterface, _: Int ->
                            dialog.cancel()
                        }
                        val dialog: AlertDialog = builder.create()
                        dialog.show()
                    }

                }
            }
        }
        // Called after the click listener is set; until the response arrives the spinner has no
        // adapter, so no state can be chosen.
        getStateList()
    }

    /**
     * Posts the session token; on status 1 it parses result.shipping_data into ShippingPojo
     * objects and builds the spinner from them, otherwise it shows a toast. The loading dialog is
     * hidden on both the success and the error path.
     */
    private fun getStateList() {
        val que = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getShippingCharges"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener {
            val obj = JSONObject(it)
            Log.d("ShippingCharges", it)
            loadingDialog.hideDialog()
            if (obj.getInt("status") == 1) {
                val list: ArrayList<ShippingPojo> = Gson().fromJson(
                    obj.getJSONObject("result").getJSONArray("shipping_data").toString(),
                    object :
                        TypeToken<ArrayList<ShippingPojo>>() {}.type
                )
                selectCategory(list)
            } else {
                toast(this, "No result found!")
            }
        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            toast(this, it.toString())
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Throws if no token is stored in the session.
                params["token"] = SessionManager(this@AddEditShippingAddressSubsActivity).keyToken!!
                return params
            }
        }
        stringRequest.tag = "GetShippingCharges"
        // 30-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        que.add(stringRequest)
    }

    /**
     * The label is location_name when present; otherwise it is the part of location_code after its
     * first colon, so "A:B" shows as "B". A code with no colon makes split return one element and
     * index 1 throws.
     */
    private fun selectCategory(shipChargeList: ArrayList<ShippingPojo>) {
        for (i in shipChargeList.indices) {
            if (shipChargeList[i].location_name == null) {
                locationCode.add(shipChargeList[i].location_code.split(":")[1])
            } else {
                locationCode.add(shipChargeList[i].location_name!!)
            }
        }
        // The placeholder is inserted after the loop, which shifts every server entry up by one
        // position.
        locationCode.add(0, "Please select state")
        val adapter = ArrayAdapter(this, R.layout.new_spinner_item, locationCode)
        spChoice.adapter = adapter
        spChoice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                spChoice.setSelection(position)
                // Position 0 is the placeholder, and it clears the choice so that submit shows the
                // "Please select state" snackbar.
                if (position > 0) {
                    // Stores the displayed label, whether it came from location_name or from the
                    // code.
                    spLocationStr = spChoice.selectedItem.toString()
                    // position 0 is the placeholder entry, so list entries are shifted by one
                    getTaxForMobile(shipChargeList.get(position-1).location_code.split(":")[1])
                } else {
                    spLocationStr = ""
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Posts the token and the location code; on status 1 it parses the result array into GstPojo
     * objects and stores them in gstChargeList. Parsing errors are caught and ignored, so a
     * malformed reply leaves the previous list in place.
     */
    private fun getTaxForMobile(location:String) {
        val que = RequestQueueSingleton.getInstance(this).requestQueue
        loadingDialog.showDialog()
        val url = Constants.ROOT_URL + "custom/getTaxForMobile"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener {
            // Hidden before parsing, so the dialog closes even when the reply cannot be read.
            loadingDialog.hideDialog()
            try {
                val obj = JSONObject(it)
                if (obj.getInt("status") == 1) {
                    try {
                        val list: ArrayList<GstPojo> = Gson().fromJson(
                            obj.getJSONArray("result").toString(),
                            object : TypeToken<ArrayList<GstPojo>>() {}.type
                        )
                        // Each successful reply replaces the whole list rather than adding to it.
                        gstChargeList = list
                    } catch (e: Exception) {
                    }
                } else {
                    toast(this, "No result found!")
                }
            } catch (e: Exception) {
            }
        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            toast(this, it.toString())
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["token"] = SessionManager(this@AddEditShippingAddressSubsActivity).keyToken!!
                params["location_code"] = location
                return params
            }
        }
        // Tags keep the two request kinds apart in the shared queue.
        stringRequest.tag = "GetTaxForMobile"
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        que.add(stringRequest)
    }

}
