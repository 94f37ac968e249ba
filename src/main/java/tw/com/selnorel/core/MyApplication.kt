/*
 * Sets up the whole app process when it starts. It installs MultiDex, starts App Center analytics
 * and crash reporting, subscribes to two FCM topics, schedules the periodic MyWorker, then
 * initializes ApiManager and AppUpdateManager. It also observes the process lifecycle, so the
 * static isInForeground flag tracks whether any activity is started.
 */
package tw.com.selnorel.core

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging
import com.renmerix.study.teamms.mini.data.remote.ApiManager
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import io.dcloud.application.DCloudApplication

import java.util.concurrent.TimeUnit

class MyApplication : DCloudApplication(), LifecycleObserver {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load before startup code uses them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // 分析與當機回報套件
        AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Analytics::class.java, Crashes::class.java)

        // 偵測是否在前景
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // 送出訂閱 FCM 功能
        FirebaseMessaging.getInstance().subscribeToTopic("all")
            .addOnCompleteListener {}
        FirebaseMessaging.getInstance().subscribeToTopic("android")
            .addOnCompleteListener {}

        // 重複排程
        startWork()

        // 全域參數設置
        ApiManager.initialize(this)

        // 初始化更新管理
        AppUpdateManager.initialize(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        isInForeground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isInForeground = false
    }

    private fun startWork() {
        val work = PeriodicWorkRequest.Builder(MyWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves an already enqueued "MyWorker" schedule untouched, so calling this on every
        // launch does not restart its 15-minute period.
        WorkManager.getInstance().enqueueUniquePeriodicWork("MyWorker", ExistingPeriodicWorkPolicy.KEEP, work)
    }

    companion object {
        /**
         * It starts as true, so any read before the first ON_START treats the app as being in the
         * foreground.
         */
        var isInForeground = true
    }
}
