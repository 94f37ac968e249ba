package tw.com.selnorel.presentation.update

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import tw.com.selnorel.R
import tw.com.selnorel.core.AppUpdateManager
import tw.com.selnorel.presentation.fiveplus.FivePlusActivity

/**
 * Launcher: brings the web folder up to date, then opens the web app in FivePlusActivity.
 */
class UpdateActivity : AppCompatActivity() {
    val TAG = "UpdateActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        val tvProgress = findViewById<TextView>(R.id.tvProgress)

        // startCheck blocks and hands work to Dispatchers.Main, so it runs off the main thread.
        thread {
            try {
                // 複製內建網頁並補回缺少的檔案
                AppUpdateManager.initLocalWeb()
                AppUpdateManager.checkAllFile()
                // 檢查並下載新版本
                AppUpdateManager.startCheck { total, done ->
                    runOnUiThread { tvProgress.text = "$done / $total" }
                }
            } catch (e: Exception) {
                Log.d(TAG, "update error : $e")
            }
            runOnUiThread {
                startActivity(Intent(this, FivePlusActivity::class.java))
                finish()
            }
        }
    }
}
