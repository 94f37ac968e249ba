/*
 * Runs ffmpeg through Bridge three times in one launch: once on a missing input, once on a real
 * conversion whose log and statistics callbacks go to the AddNews page, and once on a long job
 * that is cancelled. Each run is judged by polling ffmpegOutput for its final status text.
 */
package tw.com.selnorel

import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import tw.com.selnorel.core.Bridge

@RunWith(AppTestRunner::class)
class FFmpegTest {
    @Test
    fun convertsReportsAndCancels() {
        launchApp()
        val scripts = recordJavascript()
        // The space in the file name checks that quoting keeps the output path as one argument.
        val out = Files.createTempDirectory("ffmpeg").resolve("test clip.mp4").toFile()

        Bridge.ffmpegExecute("-i /nonexistent/input.mp4 '$out'", "AddNews")
        // rc=1 together with ffmpeg's own error text shows the failure came from the missing
        // input.
        val failed = waitFor { Bridge.ffmpegOutput().takeIf { it.startsWith("轉檔失敗 with rc=1 and output=") } }
        assertTrue(failed, failed.contains("No such file or directory"))

        // ffmpeg makes the input from its own test source; the quotes keep the path together
        Bridge.ffmpegExecute("-y -f lavfi -i testsrc=duration=1:size=64x64:rate=10 \"$out\"", "AddNews")
        waitFor { Bridge.ffmpegOutput().takeIf { it == "轉檔成功" } }
        assertTrue(out.length() > 0)
        // One more looper pass delivers callbacks posted after the status changed.
        waitFor { true }
        assertTrue(scripts.any { it.startsWith("plus.webview.getWebviewById(\"AddNews\").evalJS(\"Bridge.ffmpegLogCallback('Input+%230%2C+lavfi") })
        // The last statistics call must report all 10 frames: one second at 10 frames a second.
        val last = Regex("""Bridge\.ffmpegStatisticsCallback\("frame: 10, time: \d+"\)""")
        assertTrue(scripts.any { last.matches(it) })

        val running = scripts.size
        // -re reads at real-time speed, so the 60-second job is still running when it is cancelled
        // after its first statistics callback.
        Bridge.ffmpegExecute("-re -f lavfi -i testsrc=duration=60 -f null -", "AddNews")
        waitFor { scripts.drop(running).firstOrNull { "ffmpegStatisticsCallback" in it } }
        Bridge.ffmpegCancel()
        waitFor { Bridge.ffmpegOutput().takeIf { it == "轉檔取消" } }
    }
}
