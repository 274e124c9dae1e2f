/*
 * Screen operations the LoginPresenter drives around a login request.
 */
package com.galrito.login_mvp

interface LoginView {
    fun showProgress()
    fun hideProgress()
    fun setLoginError(errResponse: String)
    fun navigateToHome(response: String)
}
