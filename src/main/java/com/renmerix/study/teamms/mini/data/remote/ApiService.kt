/*
 * Declares one Retrofit call that fetches the URL given at call time as a raw response body.
 */
package com.renmerix.study.teamms.mini.data.remote

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * RetroFit接口,統一接口入口文件
 */
interface ApiService {

    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
