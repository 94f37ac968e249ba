package tw.com.selnorel

import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import io.dcloud.common.DHInterface.IWebview
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tw.com.selnorel.core.AppUpdateManager
import tw.com.selnorel.core.MyWorker
import tw.com.selnorel.data.other.Version
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity
import tw.com.selnorel.presentation.update.UpdateActivity

/** The web folder's app directory on the device: removed so that each start is a first install. */
val appDataDir = File("/storage/emulated/0/android/data/tw.com.selnorel")

fun md5(file: File): String =
    MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/**
 * The update server on this machine that the bundled Version.json names (localhost:8090): serves
 * src/test/resources/update-server/www and a one-line Version.json of the given version that lists
 * those files and also the files in [missing], which it does not have.
 */
class UpdateServer(private val version: Int, private val missing: List<String> = emptyList()) : Closeable {
    private val www = File("src/test/resources/update-server/www")
    private val server = HttpServer.create(InetSocketAddress("localhost", 8090), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/Version.json") versionJson().toByteArray()
            else File(www.parentFile, path).takeIf { it.isFile }?.readBytes()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    private fun versionJson(): String {
        val files = www.walk().filter { it.isFile }.map { Version.File(it.relativeTo(www).path, md5(it)) } +
            missing.map { Version.File(it, "0") }
        return Gson().toJson(
            Version(version, "http://localhost:8090/Version.json", "http://localhost:8090/www/",
                "http://localhost:8090/", files.toList())
        )
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper, as Android would, until [block] gives an answer. */
fun <T> waitFor(seconds: Int = 60, block: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        block()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("gave no answer in $seconds s")
}

/** Android's launch: the launcher UpdateActivity, then the FivePlusActivity it starts. */
fun launchApp(): ActivityController<FivePlusActivity> {
    val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
    val intent = waitFor { shadowOf(update).nextStartedActivity }
    return Robolectric.buildActivity(FivePlusActivity::class.java, intent).setup()
}

/** The engine's WebView that shows the web app. */
fun shownWebView(): WebView =
    FivePlusActivity.webview!!.obtainApp().obtainWebAppRootView().obtainMainView() as WebView

/** Every script that reaches the page from now on, in order. */
fun recordJavascript(): List<String> {
    val scripts = Collections.synchronizedList(mutableListOf<String>())
    val engine = FivePlusActivity.webview!!
    FivePlusActivity.webview = object : IWebview by engine {
        override fun evalJS(js: String) {
            scripts.add(js)
            engine.evalJS(js)
        }
    }
    return scripts
}

val webDir: File get() = AppUpdateManager.webDirFile

/** FirebaseMessaging's queue of topic operations, once it holds [operation]. */
fun topicQueue(operation: String): String = waitFor {
    RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
        .getString("topic_operation_queue", null)?.takeIf { operation in it }
}

fun enqueuedWork(): WorkInfo =
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(MyWorker::class.java.name).get().single()

fun periodicWorkInterval(): Long {
    var interval = 0L
    // Room refuses the main thread
    thread {
        interval = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).workDatabase.workSpecDao()
            .getWorkSpec(enqueuedWork().id.toString())!!.intervalDuration
    }.join()
    return interval
}
