/*
 * Exercises the Bridge object that the web page calls into, after a full launchApp so that the web
 * folder and engine are in place. It covers key-value storage, file reads kept inside the web
 * folder, permission checks and the settings prompt, Google and Facebook sign-out, Firebase topic
 * calls, voice events turned into page scripts, and logging. Each test gets a new sandbox and an
 * emptied app data folder, so stored values and sign-ins never carry over.
 */
package tw.com.selnorel

import android.Manifest
import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import java.io.FileNotFoundException
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: FivePlusActivity

    @Before
    fun startApp() {
        // launchApp runs UpdateActivity first, so webDir already holds the copied web app before
        // any file test.
        activity = launchApp().get()
    }

    @Test
    fun storage() {
        assertTrue(Bridge.setData("user", "Amy"))
        Bridge.setData("lang", "zh-TW")
        assertEquals("Amy", Bridge.getData("user"))
        // An unknown key gives an empty string, not null, and after clearData a key set earlier
        // does too.
        assertEquals("", Bridge.getData("unknown"))
        assertTrue(Bridge.clearData())
        assertEquals("", Bridge.getData("user"))
    }

    @Test
    fun filesStayInsideWebFolder() {
        assertEquals(webDir.resolve("index.html").readText(), Bridge.readFile("index.html"))
        // A leading ./ resolves to the same file, and getRoot ends with a slash.
        assertEquals(webDir.resolve("style.css").readText(), Bridge.readFile("./style.css"))
        assertEquals(webDir.path + "/", Bridge.getRoot())
        // Writes a real file, so the failing ../secret.txt read shows the read was refused rather
        // than the file missing.
        appDataDir.resolve("apps/7cplay/secret.txt").writeText("secret")
        try {
            Bridge.readFile("../secret.txt")
            throw AssertionError("read outside the web folder")
        } catch (expected: FileNotFoundException) {
        }
    }

    @Test
    fun permissions() {
        // RECORD is answered by RECORD_AUDIO; CAMERA stays false because only that one permission
        // is granted.
        assertFalse(Bridge.getPermissions("RECORD"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(Bridge.getPermissions("RECORD"))
        assertFalse(Bridge.getPermissions("CAMERA"))

        // openPermissions shows a dialog first, and the settings screen opens only after its
        // positive button is clicked.
        assertTrue(Bridge.openPermissions())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // waitFor { true } idles the main looper once, so the work the click posted runs.
        waitFor { true }
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // Settings opens on this app's own package details page.
        assertEquals("package:tw.com.selnorel", settings.intent.dataString)
    }

    @Test
    fun signOutOfGoogleAndFacebook() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        // Seeds a Google account and a Facebook token straight into their libraries' stores, so
        // signOut has something to clear.
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(
            GoogleSignInAccount.zaa("1", "google-token", "amy@example.com", "Amy", null, null, null, Long.MAX_VALUE / 1000, "1", emptySet()),
            options
        )
        AccessToken.setCurrentAccessToken(
            AccessToken("fb-token", app.getString(R.string.facebook_app_id), "1", null, null, null, null, null, null, null)
        )
        assertTrue(GoogleSignIn.getLastSignedInAccount(activity) != null)
        Bridge.signOut()
        // Sign-out completes asynchronously; one looper pass comes before checking that both are
        // gone.
        waitFor { true }
        assertNull(AccessToken.getCurrentAccessToken())
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
    }

    @Test
    fun topicsGoToFirebaseMessaging() {
        // the token can't be had here, so the tasks are still pending
        assertFalse(Bridge.subscribeToTopic("news"))
        // Both calls report false because their tasks haven't completed, yet both operations are
        // queued in order.
        assertFalse(Bridge.unsubscribeFromTopic("news"))
        val queue = topicQueue("U!news")
        assertTrue(queue, "S!news,U!news," in queue)
    }

    @Test
    fun voiceEventsReachCallback() {
        // Recording starts before the events, so only their scripts are captured.
        val scripts = recordJavascript()
        val notify = Bridge.getGVoiceNotify("Room", "onVoice")
        // Each callback's arguments become p0, p1 and so on in a JSON object named after the
        // callback, URL-encoded into a call of onVoice in the Room webview.
        notify.OnMemberVoice(intArrayOf(3, 5), 2)
        notify.OnRecording(charArrayOf('h', 'i'), 2)
        notify.OnJoinRoom(0, "lobby", 7)
        // The null second argument leaves p1 out of the JSON instead of writing null.
        notify.OnDownloadFile(1, null, "f1")
        val data = scripts.map {
            val prefix = "plus.webview.getWebviewById(\"Room\").evalJS(\"onVoice('"
            assertTrue(it, it.startsWith(prefix) && it.endsWith("')\")"))
            // URL-decoding turns the argument back into JSON, so it can be compared as text.
            JSONObject(URLDecoder.decode(it.removePrefix(prefix).removeSuffix("')\")"), "UTF-8"))
        }
        assertEquals(
            listOf(
                """{"name":"OnMemberVoice","data":{"p0":[3,5],"p1":2}}""",
                """{"name":"OnRecording","data":{"p0":["h","i"],"p1":2}}""",
                """{"name":"OnJoinRoom","data":{"p0":0,"p1":"lobby","p2":7}}""",
                """{"name":"OnDownloadFile","data":{"p0":1,"p2":"f1"}}"""
            ),
            data.map { it.toString() }
        )
    }

    @Test
    fun log() {
        Bridge.log("page ready")
        // The message reaches Logcat unchanged under the tag Bridge Log.
        assertEquals(listOf("page ready"), ShadowLog.getLogsForTag("Bridge Log").map { it.msg })
    }
}
