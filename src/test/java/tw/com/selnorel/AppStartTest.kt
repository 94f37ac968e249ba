package tw.com.selnorel

import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.microsoft.appcenter.AppCenter
import com.renmerix.study.teamms.mini.data.remote.ApiManager
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tw.com.selnorel.core.AppUpdateManager
import tw.com.selnorel.core.MyApplication
import tw.com.selnorel.core.MyWorker
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun enqueuedWork() = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get().single()

    @Test
    fun startsServices() {
        assertTrue(AppCenter.isConfigured())
        val topics = waitFor {
            app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", null)
                ?.takeIf { "S!android" in it }
        }
        assertTrue(topics, "S!all," in topics)
        var interval = 0L
        // Room refuses the main thread
        thread { interval = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            .getWorkSpec(enqueuedWork().id.toString())!!.intervalDuration }.join()
        assertEquals(TimeUnit.MINUTES.toMillis(15), interval)
        assertSame(app, ApiManager.application)
        assertSame(app, AppUpdateManager.application)
    }

    @Test
    fun foregroundFollowsProcessLifecycle() {
        val activity = Robolectric.buildActivity(FivePlusActivity::class.java).setup()
        activity.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(MyApplication.isInForeground)
        activity.start()
        assertTrue(MyApplication.isInForeground)
    }

    @Test
    fun periodicWorkSucceeds() {
        WorkManagerImpl.getInstance(app).startWork(StartStopToken(WorkGenerationalId(enqueuedWork().id.toString(), 0)))
        val result = waitFor { ShadowLog.getLogsForTag("WM-WorkerWrapper").map { it.msg }.firstOrNull { "Worker result" in it } }
        assertTrue(result, result.startsWith("Worker result SUCCESS"))
    }
}
