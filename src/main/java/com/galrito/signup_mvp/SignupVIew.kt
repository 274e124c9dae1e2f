package com.galrito.signup_mvp

/**
 * Screen side of the sign-up flow (form sign-up and Google sign-in). SignupPresenter calls these
 * with the raw server response or an error text.
 */
interface SignupVIew {
    fun showProgress()
    fun hideProgress()
    fun setSignUpError(errResponse: String)
    fun navigateToMain(response: String)
}
