package com.galrito.signup_mvp

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.galrito.utils.Constants
import com.galrito.utils.RequestQueueSingleton
import org.json.JSONObject

class SignupInterceptor {
    interface OnSignupFinishedListener {
        fun onSignupFailure(errResponse: String)
        fun onSuccess(response: String)
    }

    /**
     * Posts the new account to custom/customerRegister and hands the raw answer to the presenter.
     * Volley delivers both listeners on the main thread.
     */
    fun register(
        email: String,
        name: String,
        password: String,
        phone: String,
        refCode: String,
        devKey: String,
        type: String,
        signupPresenter: SignupPresenter,
        activity: Activity
    ) {
        val url = Constants.ROOT_URL + "custom/customerRegister"

        val responseListener = Response.Listener<String> { response -> signupPresenter.onSuccess(response) }

        // An HTTP error that still carries {"result":"<message>"} shows that message; anything
        // else (no network, timeout, no body) becomes a fixed text.
        val errorListener = Response.ErrorListener { error ->
            var message = "Unable to register"
            val data = error.networkResponse?.data
            if (data != null) {
                try {
                    val result = JSONObject(String(data, Charsets.UTF_8)).optString("result")
                    if (result.isNotEmpty()) message = result
                } catch (e: Exception) {
                    // Not JSON: keep the fixed text.
                }
            }
            signupPresenter.onSignupFailure(message)
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST, url, responseListener, errorListener) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["name"] = name
                params["email"] = email
                params["password"] = password
                params["phone"] = phone
                params["ref_code"] = refCode
                params["dev_key"] = devKey
                params["type"] = type
                return params
            }
        }

        val requestQueue: RequestQueue = RequestQueueSingleton.getInstance(activity).requestQueue
        // The "Signup" tag lets callers cancel this request with cancelAll("Signup").
        stringRequest.setTag("Signup")
        // 30000 ms per attempt and no retry, so a slow server cannot create the account twice.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }
}
