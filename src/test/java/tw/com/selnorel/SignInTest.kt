/*
 * Drives Bridge.signIn for Google, Facebook and LINE against a launched FivePlusActivity,
 * answering each sign-in screen through a Robolectric activity result and checking the script sent
 * to the page and any error dialog. A success sends Bridge.tokenCallback with the provider and its
 * token or profile, a cancel sends nothing and shows nothing, and a failure shows the error as an
 * AlertDialog message.
 */
package tw.com.selnorel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import java.net.URLEncoder
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class SignInTest {
    private lateinit var activity: FivePlusActivity
    private lateinit var scripts: List<String>

    @Before
    fun startApp() {
        activity = launchApp().get()
        // Scripts are recorded from launch on, so counts start at zero in each test.
        scripts = recordJavascript()
    }

    /** Signs in from the page and hands back what the sign-in screen answers; gives the shown message, if any. */
    private fun signIn(from: String, answer: Intent?, resultCode: Int = Activity.RESULT_OK): String? {
        // Resetting dialogs makes getLatestDialog report only this sign-in's message.
        ShadowDialog.reset()
        Bridge.signIn(from)
        // The oldest started request is taken from the queue and answered with its own intent, the
        // result code and the answer's extras.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, answer)
        // One looper pass lets the result handler run.
        waitFor { true }
        return (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun google() {
        Bridge.signIn("Google")
        // Google's sign-in goes to SignInHubActivity; peek leaves the request in the queue.
        assertEquals(SignInHubActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component?.className)
        val account = GoogleSignInAccount.zaa("1", "id-token", "amy@example.com", "Amy", null, null, null, Long.MAX_VALUE / 1000, "1", emptySet())
        // An account extra with an id token sends that token and shows no dialog.
        assertNull(signIn("Google", Intent().putExtra("googleSignInAccount", account)))
        assertEquals("Bridge.tokenCallback('Google','id-token')", scripts.last())

        // A cancelled status sends no script and shows no dialog.
        assertNull(signIn("Google", Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))))
        assertEquals(1, scripts.size)
        // A missing answer intent is reported by its status code in a dialog.
        assertEquals("statusCode : 8", signIn("Google", null))
        // A failed sign-in asks for a Google Play services update, and OK then opens that app's
        // store page.
        assertEquals("請更新 'Google Play 服務' 後，再試一次。", signIn("Google", Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_FAILED))))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", waitFor { shadowOf(activity).nextStartedActivity }.dataString)
    }

    @Test
    fun facebook() {
        val appId = RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id)
        // A current valid token is sent at once, with no login screen.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", appId, "1", null, null, null, null, null, null, null))
        Bridge.signIn("Facebook")
        assertEquals(listOf("Bridge.tokenCallback('Facebook','fb-token')"), scripts)
        // an expired token counts as none: Facebook's login starts
        AccessToken.setCurrentAccessToken(AccessToken("old", appId, "1", null, null, null, null, Date(0), null, null))
        Bridge.signIn("Facebook")
        // The expired token sends no script.
        assertEquals(1, scripts.size)
        assertEquals(FacebookActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun line() {
        Bridge.signIn("LINE")
        // LINE login is started for a result with request code 9002.
        assertEquals(9002, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
        val profile = Intent().putExtra("response_code", "SUCCESS").putExtra("user_id", "U1")
            .putExtra("display_name", "Amy").putExtra("picture_url", "https://example.com/a.png")
        assertNull(signIn("LINE", profile))
        // The profile is sent as JSON with an empty status_message added and the slashes in the
        // URL escaped, then URL-encoded inside the callback.
        val json = """{"display_name":"Amy","status_message":"","user_id":"U1","picture_url":"https:\/\/example.com\/a.png"}"""
        assertEquals("Bridge.tokenCallback('LINE','${URLEncoder.encode(json, "UTF-8")}')", scripts.single())

        assertNull(signIn("LINE", Intent().putExtra("response_code", "CANCEL"), Activity.RESULT_CANCELED))
        // A LINE cancel is only logged under the ERROR tag.
        assertEquals("LINE Login Canceled by user.", ShadowLog.getLogsForTag("ERROR").last().msg)
        // A missing result intent shows LINE's error text in a dialog and sends no script.
        assertEquals("LineApiError{message='Callback intent is null'}", signIn("LINE", null))
        assertEquals(1, scripts.size)
    }
}
