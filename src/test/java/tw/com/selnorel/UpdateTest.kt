/*
 * Robolectric tests of the start-up update, where UpdateActivity fetches web files from a local
 * UpdateServer and the resulting webDir is compared with the files under the server folder. A good
 * run copies the listed files, drops files the new version lacks, rewrites Version.json and passes
 * its intent to FivePlusActivity, which loads webDir's index.html. A failed download, from a
 * missing file or no active network, leaves the bundled version 1 folder untouched. A deleted
 * listed file is fetched again, and Bridge.appUpdate returns to UpdateActivity.
 */
package tw.com.selnorel

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.microsoft.appcenter.AppCenter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity
import tw.com.selnorel.presentation.update.UpdateActivity

@RunWith(AppTestRunner::class)
class UpdateTest {
    private val server = File("src/test/resources/update-server/www")

    /** The app's start (README): launcher, first-run copy, update from the server, web app shown. */
    @Test
    fun startsThroughUpdate() {
        // This line is only printed, never asserted; the interval is divided by 60000 to print
        // minutes, so 900000 prints as 15.
        println("MyApplication started: AppCenter configured ${AppCenter.isConfigured()}, topic operations " +
            "${topicQueue("S!android")}, MyWorker enqueued every ${periodicWorkInterval() / 60000} minutes")
        // Sends Robolectric's log output to the console so the update's log lines appear alongside
        // the test output.
        ShadowLog.stream = System.out
        UpdateServer(2).use {
            val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
            // The intent that UpdateActivity starts when it is done is reused below to open
            // FivePlusActivity.
            val intent = waitFor { shadowOf(update).nextStartedActivity }
            // two files to fetch, both counted
            assertEquals("2 / 2", update.findViewById<TextView>(R.id.tvProgress).text.toString())
            assertTrue(update.isFinishing)

            assertEquals(server.resolve("index.html").readText(), webDir.resolve("index.html").readText())
            assertEquals(server.resolve("js/app.js").readText(), webDir.resolve("js/app.js").readText())
            assertFalse("dropped by version 2", webDir.resolve("style.css").exists())
            // The written Version.json is one compact line, whereas the bundled one holds
            // "version": 1 with a space.
            assertTrue(webDir.resolve("Version.json").readLines().single().startsWith("{\"version\":2,"))

            Robolectric.buildActivity(FivePlusActivity::class.java, intent).setup()
            assertEquals("file://$webDir/index.html", shadowOf(shownWebView()).lastLoadedUrl)
            println("FivePlusActivity shows ${shadowOf(shownWebView()).lastLoadedUrl}")
        }
    }

    @Test
    fun failedDownloadLeavesOldWebFolder() {
        // The first launch leaves the bundled copy in webDir, and its index.html is kept to
        // compare with after each failed update.
        val bundledIndex = launchApp().let { webDir.resolve("index.html").readText() }
        // a file that the server lists but does not have
        UpdateServer(2, missing = listOf("js/lib.js")).use { launchApp() }
        assertEquals(bundledIndex, webDir.resolve("index.html").readText())
        assertTrue(webDir.resolve("style.css").exists())
        assertTrue(webDir.resolve("Version.json").readText().contains("\"version\": 1"))
        // no network: the interceptor fails each download
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        UpdateServer(2).use { launchApp() }
        assertEquals(bundledIndex, webDir.resolve("index.html").readText())
        assertTrue(webDir.resolve("Version.json").readText().contains("\"version\": 1"))
    }

    @Test
    fun missingListedFileIsFetchedAgain() {
        launchApp()
        // The server offers the same version 1, yet the deleted file must come back.
        webDir.resolve("index.html").delete()
        UpdateServer(1).use { launchApp() }
        assertEquals(server.resolve("index.html").readText(), webDir.resolve("index.html").readText())
    }

    @Test
    fun appUpdateReopensLauncher() {
        val activity = launchApp().get()
        Bridge.appUpdate()
        assertEquals(UpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
