/*
 * Runs mobile-ffmpeg commands and relays their progress to a web page. execute first registers log
 * and statistics callbacks through the library's Config, then starts the command in the background
 * and returns at once. While the command runs, each callback forwards text to JavaScript through
 * FivePlusActivity.invokeJavascript. output reads the library's last return code and output, so it
 * only makes sense once a run has ended; cancel stops the running command.
 */
package tw.com.selnorel.util

import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.LogCallback
import com.arthenica.mobileffmpeg.StatisticsCallback
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

object FFmpegUtil {

    var TAG = "FFmpegUtil"
        private set

    /**
     * 執行FFmpeg command
     */
    fun execute(command: String, pageName: String) {
        // 開啟callback至WebPage
        enableCallback(pageName)

        // The command runs on the IO dispatcher in GlobalScope and no job is kept, so the caller
        // learns of progress and the end of the run only through the callbacks or output().
        GlobalScope.launch(Dispatchers.IO) {
            FFmpeg.execute(command)
        }
    }

    /**
     * 執行FFmpeg command後的結果
     */
    fun output(): String {
        // These calls read the most recent run: rc 0 maps to success, rc 255 to cancelled, and
        // anything else to failure with the output appended, e.g. rc=1 gives "轉檔失敗 with rc=1 and
        // output=...".
        val rc = FFmpeg.getLastReturnCode()
        val output = FFmpeg.getLastCommandOutput()

        var result = ""
        if (rc == 0) {
            result = "轉檔成功"
        } else if (rc == 255) {
            result = "轉檔取消"
        } else {
            result = "轉檔失敗 with rc=${rc} and output=${output}."
        }

        return result
    }

    /**
     * 取消FFmpeg command執行
     */
    fun cancel() {
        FFmpeg.cancel()
    }

    /**
     * 設定log及statistics callback
     */
    fun enableCallback(pageName: String) {
        Config.enableLogCallback(LogCallback { message ->
            if (message.text.isNullOrEmpty().not()) {
                Log.d(TAG, message.text)

                /** 執行 JavaScript function
                 *  plus.webview.getWebviewById(pageName).evalJS()
                 */
                val text = URLEncoder.encode(message.text, "UTF-8")
                // The script runs in the current web view and tells the web view with id pageName
                // to evaluate the Bridge call, so log lines reach that page.
                FivePlusActivity.invokeJavascript("plus.webview.getWebviewById(\"${pageName}\").evalJS(\"Bridge.ffmpegLogCallback('${text}')\")")
            }
        })

        Config.enableStatisticsCallback(StatisticsCallback { statistics ->
            Log.d(TAG, "frame: ${statistics.videoFrameNumber}, time: ${statistics.time}")

            /** 執行 JavaScript function
             *  Bridge.ffmpegStatisticsCallback()
             */
            val frame = URLEncoder.encode(statistics.videoFrameNumber.toString(), "UTF-8") // 目前影片frame
            val time = URLEncoder.encode(statistics.time.toString(), "UTF-8") // 目前影片時間
            // Unlike log lines, statistics are not routed by pageName; the call goes straight to
            // the current web view.
            FivePlusActivity.invokeJavascript(
                "Bridge.ffmpegStatisticsCallback(\"frame: ${frame}, time: ${time}\")"
            )
        })
    }
}
