/*
 * Turns FCM data messages into system notifications and passes the same fields to the web page
 * when it is loaded. onMessageReceived hands a non-empty data map to sendNotification. That method
 * reads the string fields, builds the notification with an optional custom sound from
 * AppUpdateManager's web directory, and creates the channel on Android O and later. It posts the
 * notification with a tap intent to FivePlusActivity that carries the fields as JSON.
 * createJsonObject builds that JSON for both the intent extra and the JavaScript callback.
 */
package tw.com.selnorel.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.File

import org.json.JSONObject

import tw.com.selnorel.R
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // 有 data 資料時建立通知
        remoteMessage.data.takeIf { it.isNotEmpty() }?.let {
            Log.d(TAG, "Message data payload: $it")
            sendNotification(it)
        }

        // A notification payload is only logged here; no notification is built from it.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    // 通知內容 *我在 payload 加入 pageMoveTo 自己加的參數，用來宣告點開通知要跳轉的頁面
    private fun sendNotification(data: Map<String, String>) {

        // Any exception inside is caught below and logged. For example, badgeCount "3a" throws
        // NumberFormatException at toInt(), and then no notification is posted.
        try {
            // 接收不定形物件訊息
            var title = data["title"] ?: ""
            var message = data["message"] ?: ""
            var notificationId = data["notificationId"] ?: ""
            var channel = data["channel"] ?: ""
            var sound = data["sound"] ?: ""
            var pageMoveTo = data["pageMoveTo"] ?: ""
            // A missing badgeCount becomes "0", and any value present must parse as an Int for
            // setNumber.
            var badgeCount = data["badgeCount"] ?: "0"

            // 建立訊息內容
            val notificationBuilder = NotificationCompat.Builder(this, channel)

                // 設定小圖
                .setSmallIcon(R.drawable.ic_stat_notifications_active)

                // 設定小圖顏色
                .setColor(resources.getColor(R.color.main))

                // 設定推播文字訊息
                .setContentText(message)

                // 設定大圖
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

                // 設定通知優先度
                .setPriority(NotificationCompat.PRIORITY_HIGH)

                // 設定是否在點擊通知後將其從抽屜欄中刪除
                .setAutoCancel(true)

                // 設定推播分群
                .setGroup(notificationId)

                // 設定徽章數量
                .setNumber(badgeCount.toInt())

            // 設定標題
            if (title.isEmpty()) {
                // With an empty title, only versions before N get the fallback title; on N and
                // later no title is set at all.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    notificationBuilder.setContentTitle("訊息通知")
                }
            } else {
                notificationBuilder.setContentTitle(title)
            }

            //播放通知聲和震動
            var soundFile = File(AppUpdateManager.webDirFile.toString() + "/audio/dido/" + sound)
            // The path is webDirFile + "/audio/dido/" + sound, so sound "ding.mp3" resolves to
            // <webDir>/audio/dido/ding.mp3. An empty sound points at the directory itself, isFile
            // is false, and the default sound is used.
            if (soundFile.exists() && soundFile.isFile) {
                val notificationSoundUri = Uri.fromFile(soundFile)
                // These defaults leave out DEFAULT_SOUND, so the custom URI set next is the sound
                // that plays rather than the default.
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                notificationBuilder.setSound(notificationSoundUri)
            } else {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
            }

            // 點選通訊跳轉指定 Activity 建立意圖，利用跳轉前 intent 值傳遞判斷要加載哪個網頁
            var intent = Intent(this, FivePlusActivity::class.java)
            intent.putExtra(
                "RemoteNotificationData",
                createJsonObject(title, message, notificationId, channel, sound, pageMoveTo).toString()
            )
            // Each notification id gets its own request code, so tapping an older notification
            // opens with its own extras.
            val pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pendingIntent)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            //創建渠道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                // The payload's channel string is both the channel id and its visible name. On O
                // and later the channel's sound decides what plays, and re-creating an existing
                // channel id does not change the sound it already has.
                val notificationChannel = NotificationChannel(
                    channel,
                    channel,
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.enableLights(true)
                notificationChannel.enableVibration(true)
                notificationChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                if (soundFile.exists() && soundFile.isFile) {
                    notificationChannel.setSound(Uri.fromFile(soundFile), audioAttributes)
                } else {
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                }
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // 發出通知
            notificationManager.notify(notificationId, 0, notificationBuilder.build())

            // 如果在前景則把值回傳
            if (FivePlusActivity.webview != null && FivePlusActivity.onloaded) {
                // The JSON goes to the page only when FivePlusActivity has a webview and onloaded
                // is true. Otherwise the intent extra set above is the only way the page gets
                // these fields.
                var callback = createJsonObject(title, message, notificationId, channel, sound, pageMoveTo)
                // 跳脫反斜線與單引號，讓 JSON 能安全放入單引號 JS 字串
                val escapedCallback = callback.toString().replace("\\", "\\\\").replace("'", "\\'")
                // The escaped JSON sits inside a single-quoted string given to evalJS. When that
                // string is evaluated, Bridge.onReceiveRemoteNotification receives the object
                // literal.
                FivePlusActivity.invokeJavascript("plus.webview.getLaunchWebview().evalJS('Bridge.onReceiveRemoteNotification("+escapedCallback+")');")
            }
        } catch (ex: Exception) {
            Log.d(TAG, ex.toString())
        }
    }

    // 設定 json 內容
    private fun createJsonObject(
        title: String,
        message: String,
        notificationId: String,
        channel: String,
        sound: String,
        pageMoveTo: String
    ): JSONObject {

        // The keys are capitalized, unlike the lowercase payload keys, and badgeCount is not
        // included. The intent extra and the JavaScript callback both use this shape.
        var callback = JSONObject()
        callback.put("Title", title)
        callback.put("Message", message)
        callback.put("NotificationId", notificationId)
        callback.put("Channel", channel)
        callback.put("Sound", sound)
        callback.put("PageMoveTo", pageMoveTo)

        return callback
    }

    // FCM Token 更新時呼叫，目前不做處理
    override fun onNewToken(token: String) {
    }

    // 宣告此類別的個別 TAG
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
