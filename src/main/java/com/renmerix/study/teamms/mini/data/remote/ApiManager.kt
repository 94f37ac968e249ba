/*
 * Builds and holds one Retrofit client whose base URL comes from AppUpdateManager. initialize must
 * run before the first updateUrl, because building the lazy HTTP client reads application. Each
 * updateUrl call rebuilds Retrofit and replaces service, while the HTTP client and Gson converter
 * are built once and shared by every rebuild.
 */
package com.renmerix.study.teamms.mini.data.remote

import android.app.Application

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import tw.com.selnorel.core.AppUpdateManager
import tw.com.selnorel.data.remote.NetworkConnectionInterceptor

object ApiManager {

    lateinit var application: Application

    private lateinit var retrofit: Retrofit

    /**
     * Unset until updateUrl runs, so reading it earlier throws.
     */
    lateinit var service: ApiService

    /**
     * Built on first use, so its interceptor gets whichever application was set by then.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            // 網路監聽
            .addInterceptor(NetworkConnectionInterceptor(application))
            .retryOnConnectionFailure(true)
            .build()
    }

    private val gsonConverterFactory: GsonConverterFactory by lazy {
        GsonConverterFactory.create(
            GsonBuilder()
                .create()
        )
    }

    fun initialize(application: Application) {
        this.application = application
    }

    fun updateUrl() {
        val apiUrl = AppUpdateManager.getApiUrl()
        retrofit = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(okHttpClient)
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
        // Callers holding an earlier service keep the old base URL.
        service = retrofit.create(ApiService::class.java)
    }
}
