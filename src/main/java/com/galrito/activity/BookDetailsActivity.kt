/*
 * Shows one book's details, fetched from the server using the "ID" intent extra, and lets the user
 * put that book into a cart list stored through SessionManager. onCreate wires the toolbar and
 * both cart buttons, checks connectivity once, and if online calls getProductDetails. That request
 * fills the views and builds cartObj from the response. Both buttons read the saved list, append
 * cartObj only when no entry has the same id, and save the list back. cartObj is the state shared
 * between the network callback and the button handlers, so adding works only after a successful
 * response.
 */
package com.galrito.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.galrito.healper.SessionManager
import com.galrito.model.CartPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast

import kotlinx.android.synthetic.main.activity_book_details.*

import org.json.JSONObject

class BookDetailsActivity : AppCompatActivity() {

    /**
     * Set from the response's stock_available flag; it decides whether the buy-now button and
     * prev_appo show, or the out-of-stock label.
     */
    private var stackAvailable: Boolean = true
    /**
     * Only ever assigned from isNetworkAvailable(), and read once in onCreate with a non-null
     * assertion.
     */
    private var network: Boolean? = false
    lateinit var networkChangeReceiver: NetworkChangeReceiver
    /**
     * Lazy, so the dialog is built on first use, after the activity exists, and both requests then
     * share one instance.
     */
    val loadingDialog: LoadingDialog by lazy { LoadingDialog(this@BookDetailsActivity) }
    /**
     * Assigned only when the details response has status 1. Reading a lateinit before assignment
     * throws, which is why both handlers check isInitialized first.
     */
    lateinit var cartObj: CartPojo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_details)

        networkChangeReceiver = NetworkChangeReceiver(this)
        network = networkChangeReceiver.isNetworkAvailable()

        // Tapping the toolbar closes the screen with a slide animation.
        toolbar.setOnClickListener {
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
            finish()
        }

        addToCart.setOnClickListener {
            // Until the details have come there is no book to add.
            if (!::cartObj.isInitialized) {
                toolbar.snackbar(getString(R.string.network_error))
                return@setOnClickListener
            }

            // The book is added only from the YES button; NO just closes the dialog.
            val builder = AlertDialog.Builder(this@BookDetailsActivity)
            builder.setMessage("Do you want to add it?").setCancelable(false)
                .setPositiveButton("YES", DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()

                    var cartList = ArrayList<CartPojo>()
                    // If reading the saved list throws, adding still goes ahead on an empty list.
                    // The save below then stores a list holding only this book.
                    try {
                        cartList = SessionManager(this@BookDetailsActivity).getGetCartList()
                    } catch (e: Exception) {
                        cartList = ArrayList<CartPojo>()
                    }

                    var isExist = false

                    // Duplicates are found by id alone. For example, with saved ids 5 and 7 and
                    // cartObj.id 7, isExist becomes true, so nothing is saved and the "already
                    // exists" toast is shown.
                    for (list_obj in cartList) {
                        if (cartObj.id == list_obj.id) {
                            isExist = true
                            break
                        }
                    }

                    if (!isExist) {
                        this@BookDetailsActivity.toast("Item added successfully!")
                        cartList.add(cartObj)
                        Log.d("@@@cartObj", cartObj.toString())

                        SessionManager(this@BookDetailsActivity).saveArrayList(cartList)
                    } else {
                        this@BookDetailsActivity.toast("Item already exists in the cart!")
                    }

                })
                .setNeutralButton("NO", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
            // An AlertDialog's buttons exist only once it is shown, so the recolouring has to come
            // after show().
            val alert = builder.show()

            val neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL)
            neutralButton.setTextColor(Color.RED)
            val positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setTextColor(Color.BLUE)
        }

        buyeNow.setOnClickListener {
            if (!::cartObj.isInitialized) {
                toolbar.snackbar(getString(R.string.network_error))
                return@setOnClickListener
            }

            // This is the same add logic as the dialog's, but without a confirmation step.
            var cartList = ArrayList<CartPojo>()
            try {
                cartList = SessionManager(this@BookDetailsActivity).getGetCartList()
            } catch (e: Exception) {
                cartList = ArrayList<CartPojo>()
            }

            var isExist = false

            for (list_obj in cartList) {
                if (cartObj.id == list_obj.id) {
                    isExist = true
                    break
                }
            }

            if (!isExist) {
                this@BookDetailsActivity.toast("Item added successfully!")
                cartList.add(cartObj)

                SessionManager(this@BookDetailsActivity).saveArrayList(cartList)
            } else {
                this@BookDetailsActivity.toast("Item already exists in the cart!")
            }

            // The cart screen opens whether the book was just added or was already there.
            startActivity(
                Intent(
                    this,
                    MyCartActivity::class.java
                )
            )
            overridePendingTransition(R.anim.left_enter, R.anim.right_out)
        }

        // Connectivity is checked once at creation; without it the details are never requested and
        // the buttons only show the network error.
        if (network!!) {
            getProductDetails()
        } else {
            toolbar.snackbar(getString(R.string.network_error))
        }
    }

    private fun getProductDetails() {

        val queue = RequestQueueSingleton.getInstance(this@BookDetailsActivity).requestQueue
        loadingDialog.showDialog()
        var url: String = Constants.ROOT_URL + "custom/productDetails"

        // Volley delivers this listener on the main thread, so it can update views directly.
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener {
            val json = JSONObject(it)
            Log.d("@@@productDetails", it)
            // The loading dialog is hidden before any field is read, on every parsed response.
            loadingDialog.hideDialog()
            var status = json.getInt("status")
            if (status == 1) {

                // Glide loads the "images" string as the URL of the cover shown in image.
                Glide.with(this@BookDetailsActivity).load(json.getJSONObject("result").getString("images"))
                    .into(image)

                bookTitle.text = json.getJSONObject("result").getString("name")
                // The price string is shown after a rupee sign, so "250" displays as ₹250.
                showPrice.text = "₹" + json.getJSONObject("result").getString("prices")
                description.text = json.getJSONObject("result").getString("description")

                stackAvailable = json.getJSONObject("result").getBoolean("stock_available")

                val id = json.getJSONObject("result").getString("id")
                val images = json.getJSONObject("result").getString("images")
                val name = json.getJSONObject("result").getString("name")
                val prices = json.getJSONObject("result").getString("prices")

                // This is the same ID extra that is sent as the request's id; it goes into
                // CartPojo's fifth argument.
                val category_id = intent.getStringExtra("ID")!!
                val descriptionText = description.text.toString()
                // The quantity is always "1". Adding the same book again does not raise it,
                // because the duplicate check stops the add.
                val quantity = "1"
                cartObj = CartPojo(id, images, name, prices, category_id, descriptionText, quantity)

                if (stackAvailable) {
                    outOfStock.visibility = View.GONE
                    buyeNow.visibility = View.VISIBLE
                    prev_appo.visibility = View.VISIBLE
                } else {
                    outOfStock.visibility = View.VISIBLE
                    buyeNow.visibility = View.GONE
                    prev_appo.visibility = View.GONE
                }
            } else {
                // Any status other than 1 leaves the views and cartObj unset, so both buttons keep
                // showing the network error.
                this@BookDetailsActivity.toast("No result found!")
            }
        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            this@BookDetailsActivity.toast(it.toString())

        }) {
            // Volley calls this when it builds the form-encoded POST body. A missing token or ID
            // extra throws here because of the non-null assertions.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                val token = SessionManager(this@BookDetailsActivity).keyToken!!
                val category_id = intent.getStringExtra("ID")!!

                params.put("token", token)
                params.put("id", category_id)

                return params
            }
        }

        // The tag must match the one that onDestroy passes to cancelAll.
        stringRequest.tag = "Book-Details"

        // Each attempt gets a 30 s timeout, with Volley's default retry count and backoff. With
        // one retry and a multiplier of 1, the retry waits 30000 + 30000 × 1 = 60000 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    // A details answer after the screen is gone would start an image load on a destroyed activity.
    override fun onDestroy() {
        // The request is cancelled before super.onDestroy() so that no pending callback touches
        // the views.
        RequestQueueSingleton.getInstance(this).requestQueue.cancelAll("Book-Details")
        super.onDestroy()
    }

    /**
     * Posts this book to a server-side cart using the token, the user id, the ID extra and a
     * quantity of 1. A status of 1 shows the success toast; any other status shows "Unable to
     * add!".
     */
    private fun addToCart() {
        val queue = RequestQueueSingleton.getInstance(this@BookDetailsActivity).requestQueue
        loadingDialog.showDialog()
        var url: String = Constants.ROOT_URL + "custom/addToCart"

        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener {
            val json = JSONObject(it)
            loadingDialog.hideDialog()
            var status = json.getInt("status")
            if (status == 1) {
                this@BookDetailsActivity.toast("Item added successfully!")
            } else {
                this@BookDetailsActivity.toast("Unable to add!")
            }
        }, Response.ErrorListener {
            loadingDialog.hideDialog()
            this@BookDetailsActivity.toast(it.toString())

        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()

                // The user id comes from the session like the token, and it also throws if absent.
                val token = SessionManager(this@BookDetailsActivity).keyToken!!
                val id = SessionManager(this@BookDetailsActivity).keyUserId!!
                val product_id = intent.getStringExtra("ID")!!

                params.put("token", token)
                params.put("user_id", id)
                params.put("product_id", product_id)
                params.put("quantity", "1")

                return params
            }
        }

        stringRequest.tag = "AddToCart"

        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }
}
