/*
 * Callbacks MainPresenter uses for progress, dashboard data, errors and location results.
 */
package com.galrito.main_mvp

interface MainView {
    fun showProgress()
    fun hideProgress()
    fun getValue(response: String)
    fun setError(errResponse: String)
    fun setLocation(response: String)
    fun setLocationError(errResponse: String)

}
