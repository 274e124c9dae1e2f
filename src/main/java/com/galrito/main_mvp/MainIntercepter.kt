/*
 * Fetches the homepage data with a Volley POST that carries the stored session token, and routes
 * the result to MainPresenter. fetchData reports only through onSuccess with the raw body or
 * onFailure with the Volley error's toString; the two location callbacks in OnFinishedListener are
 * not called here.
 */
package com.galrito.main_mvp

import android.app.Activity
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.RequestQueueSingleton

class MainIntercepter {
    interface OnFinishedListener {
        fun onSuccess(response: String)
        fun onFailure(errResponse: String)
        fun onSuccessLocation(response: String)
        fun onFailureLocation(errResponse: String)
    }

    fun fetchData(mainPresenter: MainPresenter, activity: Activity) {
        val requestQueue: RequestQueue = RequestQueueSingleton.getInstance(activity).requestQueue
        val url = Constants.ROOT_URL + "custom/homepage"
        val responseListener = Response.Listener<String> { response -> mainPresenter.onSuccess(response) }
        val errorListener = Response.ErrorListener { error -> mainPresenter.onFailure(error.toString()) }
        val stringRequest: StringRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            // Volley's Request.getParams declares AuthFailureError, and the annotation keeps that
            // in the override's signature.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // Read when Volley builds the body, not when fetchData runs; a null keyToken makes
                // !! throw.
                params["token"] = SessionManager(activity).keyToken!!
                return params
            }
        }
        // The tag lets these requests be cancelled as a group through the queue's
        // cancelAll("Dashboard").
        stringRequest.setTag("Dashboard")
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }
}
