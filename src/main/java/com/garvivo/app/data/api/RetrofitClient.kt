/*
 * Builds the one Retrofit client of the Invidious API. The instance's origin is a setting: the JVM
 * system property garvivo.invidious, or the placeholder host when it is unset. The same origin
 * rewrites relative media URLs and serves the player's and the downloads' streams.
 */
package com.garvivo.app.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    val invidiousOrigin: String
        get() = (System.getProperty("garvivo.invidious") ?: "https://invidious.example").trimEnd('/')

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    val videoApi: InvidiousVideoApi by lazy {
        Retrofit.Builder()
            .baseUrl("$invidiousOrigin/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(InvidiousVideoApi::class.java)
    }
}
