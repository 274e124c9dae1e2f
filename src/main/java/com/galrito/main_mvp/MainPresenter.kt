/*
 * Relays dashboard work between MainView and MainIntercepter: fetchDashboardData shows progress
 * and starts the fetch with itself as the listener, and each of the four callbacks hides progress
 * before passing its string to the matching view method.
 */
package com.galrito.main_mvp

import android.app.Activity

class MainPresenter : MainIntercepter.OnFinishedListener {
    private var mainView: MainView? = null
    private val mainIntercepter: MainIntercepter

    constructor(mainView: MainView?, mainIntercepter: MainIntercepter) {
        this.mainView = mainView
        this.mainIntercepter = mainIntercepter
    }

    fun fetchDashboardData(activity: Activity) {
        mainView?.showProgress()
        mainIntercepter.fetchData(this, activity)
    }

    override fun onSuccess(response: String) {
        // A null view makes every callback a no-op, including hideProgress.
        if (mainView != null) {
            mainView!!.hideProgress()
            mainView!!.getValue(response)
        }
    }

    override fun onFailure(errResponse: String) {
        if (mainView != null) {
            mainView!!.hideProgress()
            mainView!!.setError(errResponse)
        }
    }

    /**
     * MainIntercepter.fetchData never calls this or onFailureLocation.
     */
    override fun onSuccessLocation(response: String) {
        if (mainView != null) {
            mainView!!.hideProgress()
            mainView!!.setLocation(response)
        }
    }

    override fun onFailureLocation(errResponse: String) {
        if (mainView != null) {
            mainView!!.hideProgress()
            mainView!!.setLocationError(errResponse)
        }
    }

}
