/*
 * Checks what one start of the app sets up, with each test in a fresh sandbox from AppTestRunner:
 * AppCenter configured, Firebase topic operations queued, one periodic WorkManager job at a
 * 15-minute interval, and the Application handed to ApiManager and AppUpdateManager. The other
 * tests check that the foreground flag follows the process lifecycle and that one run of the
 * periodic job ends in success.
 */
package tw.com.selnorel

import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.microsoft.appcenter.AppCenter
import com.renmerix.study.teamms.mini.data.remote.ApiManager
import java.util.concurrent.TimeUnit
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
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startsServices() {
        assertTrue(AppCenter.isConfigured())
        // topicQueue polls FirebaseMessaging's stored queue until the entry for the android topic
        // appears, and the entry for the all topic must be queued as well.
        val topics = topicQueue("S!android")
        assertTrue(topics, "S!all," in topics)
        // The 15 minutes are read from the WorkSpec in WorkManager's database, off the main
        // thread.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodicWorkInterval())
        // a later start of the app keeps the one schedule
        val work = enqueuedWork().id
        (app as MyApplication).onCreate()
        // The id is unchanged, so a second onCreate keeps the existing work; enqueuedWork uses
        // single(), which would throw if a second job were added.
        assertEquals(work, enqueuedWork().id)
        // Both managers must hold the very Application instance the app started with.
        assertSame(app, ApiManager.application)
        assertSame(app, AppUpdateManager.application)
    }

    @Test
    fun foregroundFollowsProcessLifecycle() {
        val activity = Robolectric.buildActivity(FivePlusActivity::class.java).setup()
        activity.pause().stop()
        // Advancing the main looper by a second lets delayed lifecycle messages run before the
        // flag is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(MyApplication.isInForeground)
        // start alone, without resume, is enough to set the flag back to true.
        activity.start()
        assertTrue(MyApplication.isInForeground)
    }

    @Test
    fun periodicWorkSucceeds() {
        // Starts the enqueued work directly, at generation 0, instead of waiting for its period.
        WorkManagerImpl.getInstance(app).startWork(StartStopToken(WorkGenerationalId(enqueuedWork().id.toString(), 0)))
        // The outcome is read from WorkManager's own log line, not from the worker.
        val result = waitFor { ShadowLog.getLogsForTag("WM-WorkerWrapper").map { it.msg }.firstOrNull { "Worker result" in it } }
        assertTrue(result, result.startsWith("Worker result SUCCESS"))
    }
}
