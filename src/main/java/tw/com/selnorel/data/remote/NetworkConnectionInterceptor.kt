package tw.com.selnorel.data.remote

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 網路監聽: a call made while the device has no network fails with an IOException instead of
 * waiting for the connection timeout.
 */
class NetworkConnectionInterceptor(private val application: Application) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isConnected()) {
            throw IOException("No network connection")
        }
        return chain.proceed(chain.request())
    }

    private fun isConnected(): Boolean {
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
