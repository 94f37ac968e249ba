/*
 * Sends data messages to MyFirebaseMessagingService as Firebase would, then checks the
 * notification it posts, the sound set on its channel, the intent a tap opens and the script the
 * page receives once loaded. A badge count that is not a number stops a message entirely, and
 * clearBadge removes all posted notifications.
 */
package tw.com.selnorel

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.core.MyFirebaseMessagingService
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class PushTest {
    /**
     * The service is built and created once for each test instance.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A data message as Firebase hands it to the service. */
    private fun deliver(vararg data: Pair<String, String>) =
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { putExtra(it.first, it.second) } })

    @Test
    fun dataMessagePostsNotificationAndReachesPage() {
        launchApp()
        val scripts = recordJavascript()
        // Puts a sound file under the web folder's audio/dido path, while the message names only
        // the file.
        val sound = webDir.resolve("audio/dido/ding.mp3").apply { parentFile.mkdirs(); writeText("ding") }

        deliver("title" to "News", "message" to "It's here", "notificationId" to "n1", "channel" to "news",
            "sound" to "ding.mp3", "pageMoveTo" to "NewsPage", "badgeCount" to "3")
        // Each notification is posted with notificationId as its tag and 0 as its id.
        val news = shadowOf(manager).getNotification("n1", 0)
        assertEquals("News", news.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("It's here", news.extras.getString(Notification.EXTRA_TEXT))
        // Channel, group and number come from channel, notificationId and badgeCount.
        assertEquals(listOf("news", "n1", 3), listOf(news.channelId, news.group, news.number))
        // The channel's sound is the file URI inside the web folder.
        assertEquals(Uri.fromFile(sound), manager.getNotificationChannel("news").sound)
        val tap = shadowOf(news.contentIntent).savedIntent
        assertEquals(FivePlusActivity::class.java.name, tap.component?.className)
        assertEquals("NewsPage", JSONObject(tap.getStringExtra("RemoteNotificationData")!!).getString("PageMoveTo"))
        // Before the page asks, a received message sends no script.
        assertTrue("page not loaded yet", scripts.isEmpty())

        // After the page has asked once, later messages go straight to it.
        Bridge.getOnClickRemoteNotificationData()
        deliver("message" to "It's new", "notificationId" to "n2", "channel" to "chat")
        val chat = shadowOf(manager).getNotification("n2", 0)
        // A new notification's tap intent leaves the earlier notification's extras untouched.
        assertEquals("the older tap keeps its page", "NewsPage",
            JSONObject(shadowOf(news.contentIntent).savedIntent.getStringExtra("RemoteNotificationData")!!).getString("PageMoveTo"))
        // A message without a title posts no title, although the page's JSON carries an empty
        // Title.
        assertNull(chat.extras.getString(Notification.EXTRA_TITLE))
        // Without a sound, the channel gets the default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel("chat").sound)
        // Missing fields become empty strings, and the apostrophe is escaped because the call
        // wraps the JSON in single quotes.
        assertEquals("plus.webview.getLaunchWebview().evalJS('Bridge.onReceiveRemoteNotification(" +
            """{"Title":"","Message":"It\'s new","NotificationId":"n2","Channel":"chat","Sound":"","PageMoveTo":""})');""", scripts.single())

        deliver("message" to "x", "notificationId" to "n3", "channel" to "chat", "badgeCount" to "many")
        // badgeCount "many" is not a number, so there is no notification and no script.
        assertNull(shadowOf(manager).getNotification("n3", 0))
        assertEquals(1, scripts.size)

        Bridge.clearBadge()
        // clearBadge cancels every notification, n1 and n2 included.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
