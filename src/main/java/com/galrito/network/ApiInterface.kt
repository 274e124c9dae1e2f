/*
 * Declares two GET calls that fetch zip archives as a raw ResponseBody instead of a parsed model,
 * both addressed by the qr_code and device_id path segments.
 */
package com.galrito.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiInterface {
    @GET("mobile/{qr_code}/{device_id}/pairing/img-zip-download.json")
    fun zipDownload(@Path("qr_code") qr_code: String, @Path("device_id") device_id: String): Call<ResponseBody>

    @GET("mobile/{qr_code}/{device_id}/cms-menu/download-mobile-cms-zip")
    fun zipDownloadHotelInfo(@Path("qr_code") qr_code: String, @Path("device_id") device_id: String): Call<ResponseBody>
}
