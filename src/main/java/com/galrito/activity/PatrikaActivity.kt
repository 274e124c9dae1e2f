/*
 * Shows a searchable two-column grid of books fetched from the server for one order. onCreate
 * checks connectivity once, wires the home button and the search box, then calls getProducts.
 * getProducts posts the token, the user id and the order_id extra, parses the "books" array into
 * patrikaList and installs a fresh PatrikaAdapter over it. Typing calls filter, which hands the
 * adapter the books whose titles match. Clearing the box swaps in a new adapter over the full
 * list. patrikaList is the one unfiltered source that both paths read.
 */
package com.galrito.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrito.adapter.PatrikaAdapter
import com.galrito.dialogs.ErrorDialog
import com.galrito.healper.SessionManager
import com.galrito.main_mvp.DashboardActivity
import com.galrito.model.PatrikaPojo
import com.galrito.utils.Constants
import com.galrito.utils.LoadingDialog
import com.galrito.utils.NetworkChangeReceiver
import com.galrito.utils.RequestQueueSingleton
import com.galrito.utils.snackbar
import com.galrito.utils.toast
import kotlinx.android.synthetic.main.activity_patrika.*
import org.json.JSONObject
import java.util.Locale

    class PatrikaActivity : AppCompatActivity() {

        /**
         * Connectivity snapshot taken once in onCreate. It decides whether getProducts runs at all
         * and is not checked again later.
         */
        private var network = false
        val loadingDialog: LoadingDialog by lazy { LoadingDialog(this) }
        /**
         * Holds the full result of the last successful response. It is replaced wholesale and
         * never trimmed by filtering, so clearing the search can restore every book.
         */
        private var patrikaList: ArrayList<PatrikaPojo> = arrayListOf()
        /**
         * Assigned only after a successful response or when the search text becomes empty. filter
         * checks isInitialized because typing can happen before either.
         */
        lateinit var patrikaAdapter: PatrikaAdapter
        lateinit var networkChangeReceiver: NetworkChangeReceiver


        override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_patrika)

            networkChangeReceiver = NetworkChangeReceiver(this)
            network = networkChangeReceiver.isNetworkAvailable()

            // finishAffinity closes this activity and those below it in the task, so pressing back
            // from the dashboard does not return here.
            home.setOnClickListener {
                startActivity(Intent(this, DashboardActivity::class.java))
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                finishAffinity()
            }


            // tapping the right-hand drawable clears the search text
            editText.setOnTouchListener(View.OnTouchListener { v, event ->
                val DRAWABLE_RIGHT = 2
                // Acts only on release. It compares the raw screen X with the view's right edge
                // minus the width of drawable index 2, which is the right slot in the left, top,
                // right, bottom order. Returning true consumes the tap so the EditText does not
                // also handle it.
                if (event.action == MotionEvent.ACTION_UP) {
                    if (event.rawX >= (editText.right -
                                editText.compoundDrawables[DRAWABLE_RIGHT].bounds.width())
                    ) {
                        // Setting empty text fires onTextChanged with an empty string, which takes
                        // the else branch and restores the full list.
                        editText.setText("")
                        return@OnTouchListener true
                    }
                }
                false
            })

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence, start: Int,
                    count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Non-empty text shows the close icon and narrows the grid. For example,
                    // typing "ab" keeps only books whose titles contain "ab" in any case.
                    if (s.isNotEmpty()) {
                        editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.ic_baseline_close_24
                            ),
                            null
                        )
                        filter(s.toString())
                    } else {
                        editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.ic_baseline_search_24
                            ),
                            null
                        )

                        // Empty text does not go through filter. It builds a new layout manager
                        // and adapter over patrikaList, so every book shows again. Before any
                        // response arrives, patrikaList is empty and the grid stays blank.
                        val gridLayoutManager = GridLayoutManager(this@PatrikaActivity, 2)
                        patrikaBookRecyclerview.layoutManager = gridLayoutManager
                        patrikaBookRecyclerview.setHasFixedSize(true)
                        patrikaAdapter = PatrikaAdapter(patrikaList, this@PatrikaActivity)
                        patrikaBookRecyclerview.adapter = patrikaAdapter

                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })

            // Without network only a snackbar appears, and nothing retries when connectivity
            // returns.
            if (network) {
                getProducts()
            } else {
                snackbar(home, getString(R.string.network_error))
            }
        }


        private fun getProducts() {

            // The loading dialog is shown before enqueuing and is hidden on each path: success,
            // parse failure and network error.
            val requestQueue = RequestQueueSingleton.getInstance(this).requestQueue
            loadingDialog.showDialog()

            val url: String = Constants.ROOT_URL + "custom/epubs"
            Log.d("URL@", url)
            val stringRequest = object : StringRequest(Method.POST, url, { response ->
                try {
                    Log.d("Data@", response)
                    // getInt throws if "status" is absent, which lands in the catch block below.
                    val jsonObject = JSONObject(response)
                    loadingDialog.hideDialog()
                    if (jsonObject.getInt("status") == 1) {
                        // Replaces patrikaList with the parsed books. A missing "result" or
                        // "books" key throws and ends in the catch block's error dialog.
                        patrikaList =
                            Gson().fromJson(
                                jsonObject?.getJSONObject("result")?.getJSONArray("books")
                                    .toString(),
                                object : TypeToken<ArrayList<PatrikaPojo>?>() {}.type
                            )

                        // Here `this` is still the activity, because the lambda is a constructor
                        // argument and not a member of the anonymous request.
                        val gridLayoutManager = GridLayoutManager(this, 2)
                        patrikaBookRecyclerview.layoutManager = gridLayoutManager
                        patrikaBookRecyclerview.setHasFixedSize(true)
                        patrikaAdapter = PatrikaAdapter(patrikaList, this)
                        patrikaBookRecyclerview.adapter = patrikaAdapter

                        // A valid but empty list still installs the adapter, then shows the same
                        // message as the failure paths.
                        if (patrikaList.isEmpty()) {
                            ErrorDialog(
                                this,
                                "Patrika will be updated soon"
                            ).showDialog()
                        }


                    } else {

                        // Any status other than 1 shows the message and leaves the grid untouched.
                        ErrorDialog(
                            this,
                            "Patrika will be updated soon"
                        ).showDialog()
                    }
                } catch (e: Exception) {

                    // Hiding again covers a JSONObject parse failure, which happens before the
                    // hide on the success path.
                    loadingDialog.hideDialog()
                    ErrorDialog(
                        this,
                        "Patrika will be updated soon"
                    ).showDialog()

                }
            }, { error ->
                loadingDialog.hideDialog()
                // Volley errors such as timeouts are shown as their raw text.
                toast(this, error.toString())
            }) {
                // Volley calls getParams when building the POST body. Each !! throws a
                // NullPointerException if the session has no token or user id, or if the activity
                // was started without an order_id extra.
                override fun getParams(): MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["token"] = SessionManager(this@PatrikaActivity).keyToken!!
                    params["user_id"] = SessionManager(this@PatrikaActivity).keyUserId!!
                    params["order_id"] = intent?.getStringExtra("order_id")!!
                    // Logs only the parameter names, not their values.
                    Log.d("PARAMS", params.keys.toString())
                    return params
                }
            }

            stringRequest.tag = "Epubs"
            // Each attempt gets a 30-second timeout, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.retryPolicy = DefaultRetryPolicy(
                30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // Adding String request to request queue
            requestQueue.add(stringRequest)
        }


        /**
         * Case-insensitive substring match on title. Both sides are lowercased with Locale.ROOT so
         * they fold the same way: "issue" matches "Winter Issue". Matches keep their order in
         * patrikaList, and no match passes an empty list.
         */
        private fun filter( text : String) {
            // creating a new array list to filter our data.
            val filteredlist: ArrayList<PatrikaPojo> = ArrayList()

            // running a for loop to compare elements.
            for (item in patrikaList) {
                // checking if the entered string matched with any item of our recycler view.
                if (item.title.lowercase(Locale.ROOT).contains(text.lowercase(Locale.ROOT))) {
                    // if the item is matched we are
                    // adding it to our filtered list.
                    filteredlist.add(item)
                }
            }
            // Before the first answer there is no adapter, and nothing to filter.
            if (::patrikaAdapter.isInitialized) patrikaAdapter.filterList(filteredlist)

        }


    }
