/*
 * Sends the login form as a Volley POST to the custom/customerLogin endpoint and reports back to a
 * LoginPresenter. The presenter calls login, the request joins the shared request queue, and
 * Volley later calls the presenter's onSuccess with the raw response body or onLoginFailure with a
 * fixed message.
 */
package com.galrito.login_mvp

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.healper.SessionManager
import com.galrito.utils.Constants
import com.galrito.utils.RequestQueueSingleton

class LoginInteractor {
    interface OnLoginFinishedListener {
        fun onLoginFailure(errResponse: String)
        fun onSuccess(response: String)
    }

    fun login(email: String, password: String, loginPresenter: LoginPresenter, activity: Activity) {
        val url = Constants.ROOT_URL + "custom/customerLogin"

        val responseListener = Response.Listener<String> { response -> loginPresenter.onSuccess(response) }

        // The Volley error is dropped, so every failure reaches the view as the same text.
        val errorListener = Response.ErrorListener { loginPresenter.onLoginFailure("Unable to login") }

        val stringRequest: StringRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            // Volley calls getParams when it builds the form body, so the device key is read from
            // SessionManager at send time; a null keyDeviceKey makes !! throw there.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["user_login"] = email
                params["user_password"] = password
                params["dev_key"] = SessionManager(activity).keyDeviceKey!!

                return params
            }
        }

        val requestQueue: RequestQueue = RequestQueueSingleton.getInstance(activity).requestQueue
        stringRequest.setTag("Login")
        // Each attempt waits up to 30000 ms before timing out; retry count and backoff use
        // Volley's defaults.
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
