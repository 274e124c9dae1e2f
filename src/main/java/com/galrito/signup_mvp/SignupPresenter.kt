package com.galrito.signup_mvp

import android.app.Activity

/**
 * Passes itself to the interceptor as the listener, so results come back through onSuccess and
 * onSignupFailure. Every answer the server gives (status 1 or not) goes to navigateToMain, which
 * reads "status" itself; only network and HTTP errors go to setSignUpError.
 */
class SignupPresenter : SignupInterceptor.OnSignupFinishedListener {
    private var signupView: SignupVIew? = null
    private val signupInterceptor: SignupInterceptor

    constructor(signupView: SignupVIew?, signupInterceptor: SignupInterceptor) {
        this.signupView = signupView
        this.signupInterceptor = signupInterceptor
    }

    /**
     * type is "normal" for the form or "google" for a Google account (the server then ignores the
     * password and finds or creates the user).
     */
    fun validateCredentials(
        email: String,
        name: String,
        password: String,
        phone: String,
        refCode: String,
        devKey: String,
        type: String,
        activity: Activity
    ) {
        // Progress is shown before the request starts, and each callback hides it.
        signupView?.showProgress()
        signupInterceptor.register(email, name, password, phone, refCode, devKey, type, this, activity)
    }

    override fun onSignupFailure(errResponse: String) {
        if (signupView != null) {
            signupView!!.hideProgress()
            signupView!!.setSignUpError(errResponse)
        }
    }

    override fun onSuccess(response: String) {
        if (signupView != null) {
            signupView!!.hideProgress()
            signupView!!.navigateToMain(response)
        }
    }

}
