/*
 * A WorkManager task whose doWork does nothing and returns success on every run, so it is never
 * retried.
 */
package tw.com.selnorel.core

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

// 宣告要執行的任務
class MyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {

        // 回傳排程執行的結果
        return Result.success()
    }
}
