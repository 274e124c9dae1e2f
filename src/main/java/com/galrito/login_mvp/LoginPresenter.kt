/*
 * Sits between LoginView and LoginInteractor: validateCredentials shows progress and starts the
 * request with itself as the callback target, and each callback hides progress and hands the error
 * text or raw response to the view.
 */
package com.galrito.login_mvp

import android.app.Activity

class LoginPresenter : LoginInteractor.OnLoginFinishedListener {
    private var loginView: LoginView? = null
    private val loginInteractor: LoginInteractor

    constructor(loginView: LoginView?, loginInteractor: LoginInteractor) {
        this.loginView = loginView
        this.loginInteractor = loginInteractor
    }

    fun validateCredentials(username: String, password: String, activity: Activity) {
        loginView?.showProgress()
        loginInteractor.login(username, password, this, activity)
    }

    override fun onLoginFailure(errResponse: String) {
        // With no view attached, results are silently dropped.
        if (loginView != null) {
            loginView!!.hideProgress()
            loginView!!.setLoginError(errResponse)
        }
    }

    override fun onSuccess(response: String) {
        if (loginView != null) {
            loginView!!.hideProgress()
            loginView!!.navigateToHome(response)
        }
    }

}
