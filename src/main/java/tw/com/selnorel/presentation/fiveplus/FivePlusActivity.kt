/*
 * Hosts a DCloud 5+ SDK web app inside an Android activity and links it to native Google Pay,
 * Google, Facebook and LINE sign-in. onCreate creates an EntryProxy in WebApp mode. Its
 * WebappModeListener starts the app and, once the launch webview reports in, puts that webview's
 * main view into the activity's root FrameLayout and stores the webview in the companion.
 * Lifecycle, key, configuration and unclaimed activity-result events are passed on to the proxy.
 * Native flows started by the public methods report back through onActivityResult or the Facebook
 * callback, which send tokens and payment data to the page as Bridge.* JavaScript through
 * invokeJavascript, and that call does nothing until the webview is set.
 */
package tw.com.selnorel.presentation.fiveplus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import io.dcloud.EntryProxy
import io.dcloud.common.DHInterface.IApp
import io.dcloud.common.DHInterface.ICore
import io.dcloud.common.DHInterface.IOnCreateSplashView
import io.dcloud.common.DHInterface.ISysEventListener
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.IWebviewStateListener
import io.dcloud.common.util.BaseInfo
import io.dcloud.common.util.ImageLoaderUtil
import io.dcloud.feature.internal.sdk.SDK
import java.net.URLEncoder
import java.util.Arrays
import org.json.JSONObject
import tw.com.selnorel.R
import tw.com.selnorel.core.AppUpdateManager
import tw.com.selnorel.core.Bridge
import tw.com.selnorel.core.GooglePay
import tw.com.selnorel.extensions.showMessage
import tw.com.selnorel.util.ProgressDialogUtil

class FivePlusActivity : AppCompatActivity() {
    var app: IApp? = null
    var mEntryProxy: EntryProxy? = null
    val TAG = "FivePlusActivity"
    /**
     * Request code for Google Pay results in onActivityResult. It must differ from 9001 and 9002
     * so that each result reaches only one branch.
     */
    private val LOAD_PAYMENT_DATA_REQUEST_CODE = 42
    /**
     * Built lazily, on the first googlePay call, and set to the production environment, so
     * payments made through it are real.
     */
    private val paymentsClient: PaymentsClient by lazy {
        Wallet.getPaymentsClient(
                this,
                Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build()
        )
    }
    private val GOOGLE_SIGN_IN_REQUEST_CODE = 9001
    /**
     * Built on first use. Requesting an ID token with the web client id is what gives
     * account.idToken a value in the results sent to the page.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build()
        GoogleSignIn.getClient(this, gso)
    }
    private val loginManager = LoginManager.getInstance()
    /**
     * Facebook callbacks registered in signInFacebook fire only because onActivityResult hands
     * every result to this manager first.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private val LINE_SIGN_IN_REQUEST_CODE = 9002
    private val lineApiClient: LineApiClient by lazy {
        LineApiClientBuilder(applicationContext, "YOUR_LINE_CHANNEL_ID").build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent goes through the same path as later intents. mEntryProxy is still null
        // here, so forwarding is skipped, and notification JSON is stored in Bridge unless the
        // companion's webview and onloaded are already set.
        onNewIntent(intent)
        // Infix `and` binds tighter than `!=`, so this tests the masked debuggable bit. Web
        // contents debugging is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Registers this activity with Bridge before the web app is started.
        Bridge.setActivity(this)

        // Ensures that one proxy is created per activity instance.
        if (mEntryProxy == null) {
            // 默认使用WebApp模式启动
            val rootView = FrameLayout(this)
            // The listener receives core status callbacks and later adds the web app's view into
            // rootView, which becomes the content view just below.
            mEntryProxy = EntryProxy.init(this, WebappModeListener(this, rootView))
            mEntryProxy?.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBAPP, null)
            setContentView(rootView)
        }
    }

    /**
     * Inner class so that it can assign the activity's app field. It receives the SDK core's
     * status callbacks, starts the web app and places its view in rootView.
     */
    inner class WebappModeListener(var activity: Activity, var rootView: ViewGroup) : ICore.ICoreStatusListener, IOnCreateSplashView {

        override fun onCoreInitEnd(core: ICore) {
            val urlPath = AppUpdateManager.webDirFile.toString()
            // Every "/www" in the path is removed, for example ".../apps/A/www" becomes
            // ".../apps/A".
            val appPath = urlPath.replace("/www", "")
            app = SDK.startWebApp(activity, appPath, "", IWebviewStateListener { type, pArgs ->
                if (type == -1) {
                    // Stored in the companion, which lets invokeJavascript reach the page from any
                    // method here.
                    webview = pArgs as IWebview
                    if (webview != null) {
                        (webview!!.obtainApp().obtainWebAppRootView().obtainMainView()!!.also {
                            it.visibility = View.VISIBLE
                            // A view can have only one parent, and addView throws if it already
                            // has one, so it is detached first.
                            if (it.parent != null) {
                                (it.parent as ViewGroup).removeView(it)
                            }
                        }).let { rootView.addView(it, 0) }
                    }
                }
                null
            }, this@WebappModeListener)
            app!!.setIAppStatusListener(object : IApp.IAppStatusListener {
                override fun onStart() {}

                override fun onStop(): Boolean {
                    // When the app stops, its main view is taken out of rootView. Returning false
                    // is the value this listener gives the SDK.
                    rootView.removeView(app!!.obtainWebAppRootView().obtainMainView())
                    return false
                }

                override fun onPause(oIWebview: IApp, nNewPauseTag: IApp) {}

                override fun onStoped(stopped: Boolean, value: String): String? {
                    return null
                }
            })
        }

        override fun onCoreReady(core: ICore) {
            // Initializes the SDK with the ready core, requests all features and sets up the image
            // loader for this activity.
            SDK.initSDK(core)
            SDK.requestAllFeature()
            ImageLoaderUtil.initImageLoaderL(activity)
        }

        override fun onCloseSplash() {
            // Makes the main view visible when the splash closes. It does nothing while
            // startWebApp has not yet set app.
            if (app != null) {
                app!!.obtainWebAppRootView()?.let {
                    (it.obtainMainView())?.let { it.visibility = View.VISIBLE }
                }
            }
        }

        override fun onCoreStop(): Boolean {
            return false
        }

        override fun onCreateSplash(pContextWrapper: Context): Any? {
            return null
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Menu creation is handled by the proxy. Its result is converted through its string form,
        // so only a result printing as "true" (any case) gives true, and anything else, null
        // included, gives false.
        val result = mEntryProxy!!.onActivityExecute(
                this,
                ISysEventListener.SysEventType.onCreateOptionMenu,
                menu
        )
        return java.lang.Boolean.valueOf(result.toString())
    }

    override fun onPause() {
        super.onPause()
        if (mEntryProxy!=null) {
            mEntryProxy!!.onPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Records the window's status bar color into BaseInfo only while the stored value is still
        // -111111, so it is captured once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && BaseInfo.mDeStatusBarBackground == -111111) {
            BaseInfo.mDeStatusBarBackground = window.statusBarColor
        }
        if (mEntryProxy!=null) {
            mEntryProxy!!.onResume(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Intents whose flags equal exactly 274726912 are ignored entirely. The test is exact
        // equality, so the same flags plus any other bit are still handled.
        if (intent.flags != 274726912) {
            if (mEntryProxy!=null) {
                mEntryProxy!!.onNewIntent(this, intent)
            }
            try {
                val remoteNotificationData = intent.getStringExtra("RemoteNotificationData")
                if (remoteNotificationData != null) {
                    val jsonObject = JSONObject(remoteNotificationData)
                    // Delivers at once only when both the webview is set and onloaded is true.
                    if (webview != null && onloaded) {
                        // The JSON is placed inside a single-quoted JS string, so backslashes and quotes are escaped
                        val escapedJson = jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'")
                        invokeJavascript("plus.webview.getLaunchWebview().evalJS('Bridge.onClickRemoteNotification(${escapedJson});')")
                    } else {
                        // Otherwise the JSON is kept in Bridge. A later notification that also
                        // arrives early replaces it.
                        Bridge.remoteNotificationJsonObject = jsonObject
                    }
                }
            } catch (e: Exception) {
                // Malformed notification JSON is only logged and then dropped.
                Log.d(TAG, e.toString())
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (mEntryProxy!=null) {
            // The proxy is stopped after the framework's onDestroy has run.
            mEntryProxy!!.onStop(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // 5+ SDK版本API的模拟返回键
        val result = mEntryProxy!!.onActivityExecute(
                this,
                ISysEventListener.SysEventType.onKeyDown,
                arrayOf<Any>(keyCode, event)
        )
        // A true from the proxy consumes the key. False falls back to the default handling.
        return if (!(result as Boolean)) {
            super.onKeyDown(keyCode, event)
        } else {
            result
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val result = mEntryProxy!!.onActivityExecute(
                this,
                ISysEventListener.SysEventType.onKeyUp,
                arrayOf<Any>(keyCode, event)
        )
        // Back key releases are still forwarded to the proxy, but they always report unhandled,
        // whatever the proxy returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return if (!(result as Boolean)) {
            super.onKeyUp(keyCode, event)
        } else {
            result
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        val result = mEntryProxy!!.onActivityExecute(
                this,
                ISysEventListener.SysEventType.onKeyLongPress,
                arrayOf<Any>(keyCode, event)
        )
        return if (!(result as Boolean)) {
            super.onKeyLongPress(keyCode, event)
        } else {
            result
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1f)
        // 非默认值
            resources
        try {
            // Orientation is read through the overridden getResources, and it is the only part of
            // the new configuration passed to the proxy. The framework's handler runs after the
            // proxy, and an exception from either is printed instead of thrown.
            val orientation = resources.configuration.orientation
            if (mEntryProxy!=null) {
                mEntryProxy!!.onConfigurationChanged(this, orientation)
            }
            super.onConfigurationChanged(newConfig)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getResources(): Resources {
        val res = super.getResources()
        // Whenever the system font scale is not 1, for example 1.3, the whole configuration is
        // reset to defaults, so the app text ignores the system font size.
        if (res.configuration.fontScale != 1f)
        //非默认值
        {
            val newConfig = Configuration()
            newConfig.setToDefaults()//设置默认
            // setToDefaults clears every field of the configuration, not only fontScale, before it
            // is applied to these resources.
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return res
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result passes through the Facebook callback manager before the request-code
        // branches below.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK ->
                    data?.let {
                        PaymentData.getFromIntent(data)?.let {
                            // Reads paymentMethodData.tokenizationData.token from the payment
                            // JSON. If a key is missing, a JSONException is thrown, and nothing
                            // here catches it.
                            val paymentToken = JSONObject(it.toJson()).getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token")
                            // Percent-encoding turns quotes into %22 and %27, so the token cannot
                            // break the nested quoted strings in the script below.
                            val transactionResult = URLEncoder.encode(paymentToken, "UTF-8")
                            // The dialog stays open until the page calls transactionResult.
                            ProgressDialogUtil.showProgressDialog(this, "交易進行中")
                            // Sent to the webview with id "LXPay", not to the stored launch
                            // webview.
                            invokeJavascript("plus.webview.getWebviewById(\"LXPay\").evalJS(\"Bridge.paymentTokenCallback('$transactionResult')\")")
                        } ?: showMessage("交易失敗(2)") {}
                    } ?: showMessage("交易失敗(1)") {}
                // A cancelled payment is ignored silently.
                Activity.RESULT_CANCELED -> Unit
                AutoResolveHelper.RESULT_ERROR ->
                    showMessage(AutoResolveHelper.getStatusFromIntent(data).toString(), "Google Pay發生錯誤(2)") {}
            }

        } else if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            try {
                // getResult throws ApiException when sign-in failed. On success, the account's ID
                // token goes to the page's tokenCallback.
                GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)!!.let { account ->
                    invokeJavascript("Bridge.tokenCallback('Google','${account.idToken}')")
                }
            } catch (e: ApiException) {
                // A cancel is only logged. A failed sign-in asks the user to update Google Play
                // services and opens its store page.
                when (e.statusCode) {
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> Log.i(TAG, "Google sign in 取消登入")
                    GoogleSignInStatusCodes.SIGN_IN_FAILED -> showMessage("請更新 'Google Play 服務' 後，再試一次。", "Google登入失敗") {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")
                        startActivity(intent)
                    }
                    else -> showMessage("statusCode : ${e.statusCode}", "Google登入失敗") {}
                }
            }
        } else if (requestCode == LINE_SIGN_IN_REQUEST_CODE) {
            // LINE results are read from the intent, and the response code chooses the outcome.
            val result = LineLoginApi.getLoginResultFromIntent(data)

            when (result.responseCode) {

                LineApiResponseCode.SUCCESS -> {
                    val jsonObject = JSONObject()
                    // Without a profile the page receives "{}". A null status message or picture
                    // URL is sent as an empty string.
                    result.lineProfile?.let {
                        jsonObject.put("display_name", it.displayName)
                        jsonObject.put("status_message", it.statusMessage ?: "")
                        jsonObject.put("user_id", it.userId)
                        jsonObject.put("picture_url", it.pictureUrl ?: "")
                    }
                    // Logs the encoded JSON with the default-charset overload.
                    Log.d("LINE Login", URLEncoder.encode(jsonObject.toString()))
                    // The page receives the profile JSON percent-encoded in UTF-8, so its quotes
                    // cannot end the JS string.
                    invokeJavascript("Bridge.tokenCallback('LINE','" + URLEncoder.encode(jsonObject.toString(), "UTF-8") + "')")
                }
                LineApiResponseCode.CANCEL -> Log.e("ERROR", "LINE Login Canceled by user.")
                else -> {
                    Log.e("ERROR", "Login FAILED!")
                    Log.e("ERROR", result.errorData.toString())
                    showMessage(result.errorData.toString(), "LINE sign in failed") {}
                }
            }
        } else {
            // All other request codes go to the proxy. data may be null, so the array is typed
            // Any?.
            mEntryProxy?.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult, arrayOf<Any?>(requestCode, resultCode, data))
        }
    }

    /**
     * Checks readiness first, then loads payment data. AutoResolveHelper shows the payment sheet
     * and returns its result to onActivityResult under code 42. If either GooglePay builder
     * returns null, nothing happens and nothing is shown.
     */
    fun googlePay(productName : String, price : Int) {
        GooglePay.isReadyToPayRequest()?.let { isReadyToPayRequest ->
            IsReadyToPayRequest.fromJson(isReadyToPayRequest.toString())?.let { request ->
                paymentsClient.isReadyToPay(request).addOnCompleteListener(OnCompleteListener<Boolean> { task ->
                    try {
                        val result = task.getResult(ApiException::class.java)!!
                        // When the device is not ready to pay, the flow ends without a message.
                        if(result) {
                            val paymentDataRequestJson = GooglePay.paymentDataRequest(productName, price)
                            paymentDataRequestJson?.let {
                                val paymentDataRequest = PaymentDataRequest.fromJson(it.toString())
                                if (paymentDataRequest != null) {
                                    // A null PaymentDataRequest from fromJson skips the payment
                                    // sheet silently.
                                    AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(paymentDataRequest), this, LOAD_PAYMENT_DATA_REQUEST_CODE)
                                }
                            }
                        }
                    } catch (e: ApiException) {
                        showMessage(e.toString(), "Google Pay發生錯誤(1)") {}
                    }
                })
            }
        }
    }

    fun transactionResult(isSuccess: Boolean) {
        // Closes the progress dialog opened when a payment token was sent.
        ProgressDialogUtil.dismiss()
    }

    fun signInGoogle() {
        // A cached account is reused without a new sign-in, and its ID token goes straight to the
        // page.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account != null) {
            invokeJavascript("Bridge.tokenCallback('Google','${account.idToken}')")
        } else {
            val signInIntent = googleSignInClient.signInIntent
            startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE)
        }
    }

    fun signOutGoogle() {
        // Returns without waiting for the sign-out task to finish.
        googleSignInClient.signOut()
    }

    fun signInFacebook() {
        val accessToken = AccessToken.getCurrentAccessToken()
        // Only a token that is present and not expired is reused. Otherwise a new login starts.
        val isLoggedIn = accessToken != null && !accessToken.isExpired
        if (isLoggedIn) {
            invokeJavascript("Bridge.tokenCallback('Facebook','${accessToken!!.token}')")
        } else {
            // The callback is registered on this call, before login starts. Its result arrives
            // through callbackManager in onActivityResult.
            loginManager.registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    invokeJavascript("Bridge.tokenCallback('Facebook','${result.accessToken.token}')")
                }

                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                    this@FivePlusActivity.showMessage(error.toString(), "Facebook登入發生錯誤(1)") {}
                }

            })
            loginManager.logInWithReadPermissions(this, listOf("public_profile", "email"))
        }
    }

    fun signOutFacebook() {
        loginManager.logOut()
    }

    fun signInLINE() {
        try {
            // Only the profile scope is requested, so the result carries profile fields and no
            // email.
            val authenticationParams = LineAuthenticationParams.Builder().scopes(Arrays.asList(Scope.PROFILE)).build()
            val loginIntent = LineLoginApi.getLoginIntent(
                    this,
                    "YOUR_LINE_CHANNEL_ID",
                    authenticationParams
            )
            // The login result is handled in the LINE branch of onActivityResult.
            startActivityForResult(loginIntent, LINE_SIGN_IN_REQUEST_CODE)
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
            // Failures while building the login intent are logged and shown to the user.
            this@FivePlusActivity.showMessage(e.toString(), "LINE登入發生錯誤(1)") {}
        }
    }

    fun signOutLINE() {
        // The LINE client is created lazily here, on the first sign-out.
        lineApiClient.logout()
    }

    companion object {
        /**
         * Shared by every instance of this activity. The web app listener sets it when the launch
         * webview reports in.
         */
        var webview: IWebview? = null
        /**
         * Read together with webview to decide whether notification data can be delivered to the
         * page immediately.
         */
        var onloaded: Boolean = false
        fun invokeJavascript(js: String) {
            // Calls made before the webview is set are dropped without error.
            webview?.evalJS(js)
        }
    }
}
