/*
 * Checks that FivePlusActivity hosts the web app engine: its WebView loads index.html from the web
 * folder, receives scripts, follows pause and resume, consumes no keys or menus, ignores font
 * scaling and is removed on destroy. The second test covers a tapped notification, whose data is
 * held until the page asks for it and then sent once, or sent at once when the page has already
 * loaded.
 */
package tw.com.selnorel

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class FivePlusActivityTest {
    @Test
    fun engineShowsWebAppAndGetsEvents() {
        val controller = launchApp()
        val activity = controller.get()
        val webView = shownWebView()
        // The page loads from the updated web folder on storage.
        assertEquals("file://$webDir/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, webView.visibility)
        // The WebView sits two levels below the activity's content view.
        assertEquals(activity.findViewById<View>(android.R.id.content), webView.parent.parent)
        FivePlusActivity.invokeJavascript("Bridge.ready()")
        assertEquals("Bridge.ready()", shadowOf(webView).lastEvaluatedJavascript)

        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // the engine consumes no key: the activity's own handling answers
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        // No options menu is offered.
        assertFalse(activity.onCreateOptionsMenu(RoboMenu(activity)))

        // A device font scale of 1.5 still reads as 1 in the activity's configuration.
        RuntimeEnvironment.setFontScale(1.5f)
        assertEquals(1f, activity.resources.configuration.fontScale)

        controller.pause().stop().destroy()
        // Destroy detaches the WebView from its parent.
        assertNull("main view removed", webView.parent)
    }

    @Test
    fun tappedNotificationReachesPage() {
        val json = """{"Title":"It's","PageMoveTo":"News"}"""
        // The JSON is passed inside single quotes, so the apostrophe in It's arrives as \'.
        val delivered = "plus.webview.getLaunchWebview().evalJS('Bridge.onClickRemoteNotification({\"Title\":\"It\\'s\",\"PageMoveTo\":\"News\"});')"
        val tap = Intent(RuntimeEnvironment.getApplication(), FivePlusActivity::class.java)
            .putExtra("RemoteNotificationData", json)
        // before the page has loaded the data is kept, then delivered once, quotes escaped
        Robolectric.buildActivity(FivePlusActivity::class.java, tap).setup()
        val scripts = recordJavascript()
        // Nothing is sent while the page has not asked.
        assertTrue(scripts.isEmpty())
        Bridge.getOnClickRemoteNotificationData()
        // The second call finds nothing held, so exactly one script is recorded, and onloaded is
        // set afterwards.
        Bridge.getOnClickRemoteNotificationData()
        assertEquals(listOf(delivered), scripts)
        assertTrue(FivePlusActivity.onloaded)

        // once loaded a new tap goes straight to the page; broken JSON is only logged
        val controller = Robolectric.buildActivity(FivePlusActivity::class.java).setup()
        val loaded = recordJavascript()
        // Once the page has loaded, newIntent delivers the data at once.
        controller.newIntent(Intent(tap))
        // Broken JSON sends nothing and leaves remoteNotificationJsonObject null.
        controller.newIntent(Intent(tap).putExtra("RemoteNotificationData", "{broken"))
        assertEquals(listOf(delivered), loaded)
        assertNull(Bridge.remoteNotificationJsonObject)
    }
}
