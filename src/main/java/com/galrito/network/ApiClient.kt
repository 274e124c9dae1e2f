/*
 * Lazily builds and caches two Retrofit instances for the same base URL. Each instance gets its
 * own OkHttp client with a one-minute connect timeout and thirty-second read and write timeouts.
 * Callers take a cached instance from getClient or getClientOf and create API interfaces from it.
 */
package com.galrito.network

import com.claridges.collection.network.NullOnEmptyConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    const val BASE_URL_COMMON = "https://common.hotel.dev.example/"

    private var retrofit: Retrofit? = null
    private var retrofitOf: Retrofit? = null

    fun getClient(): Retrofit {
        if (retrofit == null) {
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL_COMMON)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
        }
        // This cannot be null here, because the block above assigns it whenever it was empty.
        return retrofit!!
    }

    fun getClientOf(): Retrofit {
        if (retrofitOf == null) {
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            retrofitOf = Retrofit.Builder()
                .baseUrl(BASE_URL_COMMON)
                .addConverterFactory(NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
        }
        return retrofitOf!!
    }
}
