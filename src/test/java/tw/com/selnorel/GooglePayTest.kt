/*
 * Follows a Google Pay purchase started from the page: Bridge.getPaymentToken builds the payment
 * request, shows an in-progress dialog and sends the token to paymentTokenCallback on the LXPay
 * page, and transactionResult closes the dialog. PaymentsClient.paymentSheet decides each answer,
 * giving no payment by default, then a token, then an error that is shown in an AlertDialog.
 */
package tw.com.selnorel

import android.app.Activity
import android.content.ContextWrapper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

@RunWith(AppTestRunner::class)
class GooglePayTest {
    @Test
    fun paymentTokenReachesLXPay() {
        val controller = launchApp()
        val scripts = recordJavascript()
        // as it stands Google Pay answers unpaid: nothing reaches the page
        Bridge.getPaymentToken("Coins", 150)
        // One looper pass lets any answer arrive before checking that no script and no dialog
        // appeared.
        waitFor { true }
        assertTrue(scripts.isEmpty())
        assertNull(ShadowDialog.getLatestDialog())

        // only a test pays
        val token = """{"signature":"s 1"}"""
        // Holds the request JSON that Bridge sends, so its fields can be checked afterwards.
        var request = JSONObject()
        PaymentsClient.paymentSheet = PaymentsClient.PaymentSheet {
            request = JSONObject(it.toJson())
            // Answers with PaymentData whose paymentMethodData.tokenizationData.token is the token
            // string above.
            Tasks.forResult(PaymentData.fromJson(JSONObject().put("paymentMethodData",
                JSONObject().put("tokenizationData", JSONObject().put("token", token))).toString()))
        }
        Bridge.getPaymentToken("Coins", 150)
        val script = waitFor { scripts.firstOrNull() }
        // The token is URL-encoded inside the callback, so its space and quotes arrive as + and
        // percent escapes.
        assertEquals("plus.webview.getWebviewById(\"LXPay\").evalJS(\"Bridge.paymentTokenCallback('${URLEncoder.encode(token, "UTF-8")}')\")", script)
        // The amount 150 is sent as the string "150" in totalPrice.
        assertEquals("150", request.getJSONObject("transactionInfo").getString("totalPrice"))
        assertEquals("Coins", request.getJSONObject("merchantInfo").getString("merchantName"))
        assertEquals("newebpay", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
            .getJSONObject("tokenizationSpecification").getJSONObject("parameters").getString("gateway"))
        val dialog = ShadowDialog.getLatestDialog()
        // The in-progress dialog uses the app's own layout with tvMessage.
        assertEquals("交易進行中", dialog.findViewById<TextView>(R.id.tvMessage).text)
        Bridge.transactionResult(true)
        // transactionResult(true) closes that dialog.
        assertFalse(dialog.isShowing)

        // a later screen shows the dialog in its own window
        controller.pause().stop().destroy()
        // After the first screen is destroyed, a new FivePlusActivity starts in the same process.
        val next = Robolectric.buildActivity(FivePlusActivity::class.java).setup().get()
        Bridge.getPaymentToken("Coins", 150)
        val again = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // Walks the dialog context's base contexts to the first Activity, which must be the new
        // screen, not the destroyed one.
        assertSame(next, generateSequence(again.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })
        Bridge.transactionResult(true)

        PaymentsClient.paymentSheet = PaymentsClient.PaymentSheet {
            // The payment sheet now fails with an ApiException carrying the message "declined".
            Tasks.forException(ApiException(Status(CommonStatusCodes.INTERNAL_ERROR, "declined")))
        }
        Bridge.getPaymentToken("Coins", 150)
        // Waits for an AlertDialog that is neither of the two in-progress dialogs.
        val error = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it != dialog && it != again } }
        assertTrue(error.findViewById<TextView>(android.R.id.message)!!.text.contains("declined"))
        // The failure sends no script, so only the paid run's script remains.
        assertEquals(1, scripts.size)
    }
}
