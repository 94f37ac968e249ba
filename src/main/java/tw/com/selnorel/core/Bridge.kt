/*
 * Connects a web front end to native Android features through static entry points: preferences,
 * files under the web directory, permissions, sign-in, payment, FFmpeg, push topics, notifications
 * and voice callbacks. Most entry points act through the FivePlusActivity stored by setActivity
 * and do nothing, or return false, once that activity has been collected. Results go back to the
 * page by building JavaScript strings and passing them to FivePlusActivity.invokeJavascript.
 * setActivity must run before the first preference call, because the preferences handle is created
 * from that activity only once.
 */
package tw.com.selnorel.core

import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.tencent.gcloud.voice.IGCloudVoiceNotify
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity
import tw.com.selnorel.presentation.update.UpdateActivity
import tw.com.selnorel.util.FFmpegUtil

object Bridge {
  @JvmStatic
  fun setActivity(activity: FivePlusActivity) {
    // The reference is weak, so holding it here does not keep a finished activity in memory.
    weakActivity = WeakReference(activity)
  }

  @JvmStatic
  fun getData(key: String): String {
    // Returns an empty string both for a missing key and when no preferences handle could be
    // created.
    return sharedPreferences?.getString(key, "") ?: ""
  }

  @JvmStatic
  fun setData(key: String, value: String): Boolean {
    // commit writes synchronously, so the value is stored before true is returned; when the handle
    // is null nothing is written and true is still returned.
    sharedPreferences?.edit()?.apply {
      putString(key, value)
      commit()
    }
    return true
  }

  @JvmStatic
  fun readFile(path: String): String {
    // Both paths are made canonical so that "..", "." and symbolic links are resolved before they
    // are compared.
    val baseDir = AppUpdateManager.webDirFile.canonicalFile
    val file = File(baseDir, path).canonicalFile
    // A request such as "../secret" resolves outside baseDir and is rejected. The added separator
    // stops a sibling directory with the same prefix, like "web2" next to "web", from passing the
    // check.
    if (file.path != baseDir.path && !file.path.startsWith(baseDir.path + File.separator)) {
      throw FileNotFoundException(path)
    }
    return file.readText()
  }

  @JvmStatic
  fun clearData(): Boolean {
    sharedPreferences?.edit()?.apply {
      clear()
      commit()
    }
    return true
  }

  @JvmStatic
  fun getRoot(): String {
    // The trailing slash lets callers append a relative path directly.
    return AppUpdateManager.webDirFile.path + "/"
  }

  @JvmStatic
  fun appUpdate() {
    val activity = weakActivity.get()

    // Finishing after the start replaces the current screen with the update screen instead of
    // stacking them.
    if (activity != null) {
      val updateActivityIntent = Intent(activity, UpdateActivity::class.java)
      // 啟動目標Activity
      activity.startActivity(updateActivityIntent)
      // 結束當前activity
      activity.finish()
    }
  }

  @JvmStatic
  fun getPermissions(code: String): Boolean {
    var permission = false

    // Only "RECORD" is recognised; any other code, or a missing activity, gives false.
    when (code) {
      "RECORD" -> {
        if (weakActivity.get() != null) {
          permission = ContextCompat.checkSelfPermission(
            weakActivity.get()!!,
            RECORD_AUDIO
          ) == PERMISSION_GRANTED
        }
      }
    }

    return permission
  }

  @JvmStatic
  fun openPermissions(): Boolean {
    // Returns false only when there is no activity to show the dialog on.
    val activity = weakActivity.get() ?: return false

    // The dialog cannot be dismissed without pressing its button, and this method returns true as
    // soon as it is shown, before the user makes a choice.
    AlertDialog.Builder(activity)
      .setCancelable(false)
      .setTitle("必需權限")
      .setMessage("請啟用\\\'儲存裝置\\\'權限，否則無法更新APP。")
      .setPositiveButton("前往設定") { _, _ ->
        val currentActivity = weakActivity.get()!!
        // Opens this app's system settings page; request code 0 is what the activity receives in
        // its result callback.
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", weakActivity.get()!!.packageName, null)
        currentActivity.startActivityForResult(intent, 0)
      }
      .show()

    return true
  }

  @JvmStatic
  fun signIn(from: String) {
    if (weakActivity.get() == null) {
      return
    }

    // An unrecognised provider name is ignored.
    when (from) {
      "Facebook" -> weakActivity.get()!!.signInFacebook()
      "Google" -> weakActivity.get()!!.signInGoogle()
      "LINE" -> weakActivity.get()!!.signInLINE()
    }
  }

  @JvmStatic
  fun signOut() {
    weakActivity.get()?.signOutGoogle()
    weakActivity.get()?.signOutFacebook()

    // LINE sign-out runs on the IO dispatcher, while Google and Facebook sign-out run on the
    // calling thread.
    CoroutineScope(Dispatchers.IO).launch {
      weakActivity.get()?.signOutLINE()
    }
  }

  @JvmStatic
  fun getPaymentToken(productName: String, price: Int) {
    weakActivity.get()?.googlePay(productName, price)
  }

  @JvmStatic
  fun transactionResult(isSuccess: Boolean) {
    weakActivity.get()?.transactionResult(isSuccess)
  }

  @JvmStatic
  fun ffmpegExecute(command: String, pageName: String = "AddNews") {
    FFmpegUtil.execute(command, pageName)
  }

  @JvmStatic
  fun ffmpegOutput(): String {
    return FFmpegUtil.output()
  }

  @JvmStatic
  fun ffmpegCancel() {
    FFmpegUtil.cancel()
  }

  @JvmStatic
  fun subscribeToTopic(topic: String): Boolean {
    // subscribeToTopic returns a Task that completes later; isSuccessful reads its state at this
    // moment without waiting for it.
    val task = FirebaseMessaging.getInstance().subscribeToTopic(topic)
    return task.isSuccessful
  }

  @JvmStatic
  fun unsubscribeFromTopic(topic: String): Boolean {
    val task = FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    return task.isSuccessful
  }

  @JvmStatic
  fun getOnClickRemoteNotificationData() {
    // The flag is set on every call, even when no notification is waiting.
    FivePlusActivity.onloaded = true

    if (remoteNotificationJsonObject != null) {
      // The JSON goes inside a single-quoted JS string, so backslashes and quotes are escaped
      val escapedJson = remoteNotificationJsonObject.toString().replace("\\", "\\\\").replace("'", "\\'")
      FivePlusActivity.invokeJavascript("plus.webview.getLaunchWebview().evalJS(\'Bridge.onClickRemoteNotification($escapedJson);\')")
      // Clearing the field means a stored notification is delivered to the page only once.
      remoteNotificationJsonObject = null
    }
  }

  @JvmStatic
  fun clearBadge() {
    weakActivity.get()?.apply {
      // cancelAll removes every notification this app has posted.
      val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.cancelAll()
    }
  }

  @JvmStatic
  fun getGVoiceNotify(pageName: String, callbackName: String): IGCloudVoiceNotify {
    // Each callback below does the same thing. It packs its name and arguments with
    // getGVoiceNotifyCallbackData and calls the page function callbackName in the webview
    // pageName, passing the URL-encoded text as a single-quoted string.
    return object : IGCloudVoiceNotify {
      override fun OnApplyMessageKey(p0: Int) {
        val data = getGVoiceNotifyCallbackData("OnApplyMessageKey", p0)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnDownloadFile(p0: Int, p1: String?, p2: String?) {
        val data = getGVoiceNotifyCallbackData("OnDownloadFile", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnEvent(p0: Int, p1: String?) {
        val data = getGVoiceNotifyCallbackData("OnEvent", p0, p1)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnJoinRoom(p0: Int, p1: String?, p2: Int) {
        val data = getGVoiceNotifyCallbackData("OnJoinRoom", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnMemberVoice(p0: IntArray?, p1: Int) {
        val data = getGVoiceNotifyCallbackData("OnMemberVoice", p0, p1)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnMemberVoice(p0: String?, p1: Int, p2: Int) {
        val data = getGVoiceNotifyCallbackData("OnMemberVoice", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnPlayRecordedFile(p0: Int, p1: String?) {
        val data = getGVoiceNotifyCallbackData("OnPlayRecordedFile", p0, p1)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnQuitRoom(p0: Int, p1: String?) {
        val data = getGVoiceNotifyCallbackData("OnQuitRoom", p0, p1)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnRecording(p0: CharArray?, p1: Int) {
        val data = getGVoiceNotifyCallbackData("OnRecording", p0, p1)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnRoleChanged(p0: Int, p1: String?, p2: Int, p3: Int) {
        val data = getGVoiceNotifyCallbackData("OnRoleChanged", p0, p1, p2, p3)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnSpeechToText(p0: Int, p1: String?, p2: String?) {
        val data = getGVoiceNotifyCallbackData("OnSpeechToText", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnStatusUpdate(p0: Int, p1: String?, p2: Int) {
        val data = getGVoiceNotifyCallbackData("OnStatusUpdate", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnStreamSpeechToText(p0: Int, p1: Int, p2: String?, p3: String?) {
        val data = getGVoiceNotifyCallbackData("OnStreamSpeechToText", p0, p1, p2, p3)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }

      override fun OnUploadFile(p0: Int, p1: String?, p2: String?) {
        val data = getGVoiceNotifyCallbackData("OnUploadFile", p0, p1, p2)
        FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"$pageName\").evalJS(\"$callbackName(\'$data\')\")")
      }
    }
  }

  /**
   * Builds an object with "name" and "data", where data holds p0 to p3 and leaves out any null
   * argument, then URL-encodes the JSON text. For example, OnQuitRoom(0, "room") gives name
   * OnQuitRoom and data {p0: 0, p1: "room"}, encoded with + for spaces and %XX for quotes and
   * braces. This lets the text sit inside the quoted JavaScript call; the page must decode it.
   */
  private fun getGVoiceNotifyCallbackData(
    name: String,
    p0: Any? = null,
    p1: Any? = null,
    p2: Any? = null,
    p3: Any? = null,
  ): String {
    val resultJsonObject = JSONObject()
    resultJsonObject.put("name", name)

    val dataJsonObject = JSONObject()

    if (p0 != null) {
      // An IntArray or CharArray goes in as a JSON array, not as the array object's name
      dataJsonObject.put("p0", JSONObject.wrap(p0))
    }

    if (p1 != null) {
      dataJsonObject.put("p1", p1)
    }

    if (p2 != null) {
      dataJsonObject.put("p2", p2)
    }

    if (p3 != null) {
      dataJsonObject.put("p3", p3)
    }

    resultJsonObject.put("data", dataJsonObject)
    return URLEncoder.encode(resultJsonObject.toString(), "UTF-8")
  }

  @JvmStatic
  fun log(message: String) {
    Log.d("Bridge Log", message)
  }

  var weakActivity = WeakReference<FivePlusActivity>(null)
  /**
   * lazy computes this only once. If the first access happens before setActivity, the handle stays
   * null for the life of the process.
   */
  private val sharedPreferences by lazy {
    if (weakActivity.get() != null) {
      PreferenceManager.getDefaultSharedPreferences(weakActivity.get()!!)
    } else {
      null
    }
  }
  /**
   * Holds a tapped notification's payload until the page asks for it through
   * getOnClickRemoteNotificationData.
   */
  var remoteNotificationJsonObject: JSONObject? = null
}
