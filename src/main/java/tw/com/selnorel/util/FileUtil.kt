/*
 * Copies bundled assets to paths on the device. copyAssetsFolderAndFiles lists an asset folder and
 * walks it recursively, creating each subfolder and passing each file to copyAssetsFile, which
 * streams the bytes to the target path. The listing comes from AppUpdateManager.application's
 * assets, while the copying uses the context that is passed in.
 */
package tw.com.selnorel.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import tw.com.selnorel.core.AppUpdateManager

object FileUtil {

    var TAG = "FileUtil"
        private set

    /**
     * Copy assets裡目標檔案至指定路徑 (Copy單一檔案)
     * @param context
     * @param assetsFileName assets裡目標檔案名稱
     * @param targetPath 儲存路徑 (路徑檔名)
     */
    fun copyAssetsFile(context: Context, assetsFileName: String, targetPath: String) {
        try {
            // use closes both streams even when an exception is thrown; FileOutputStream creates
            // or overwrites the target file, and the target's parent folder must already exist.
            context.assets.open(assetsFileName).use { assetsFileStream: InputStream ->
                FileOutputStream(File(targetPath)).use { outputStream ->

                    val buffer = ByteArray(1024)
                    // Bytes are copied in chunks of up to 1024 until read returns -1 at the end of
                    // the stream.
                    var length = assetsFileStream.read(buffer)
                    while (length != -1) {
                        outputStream.write(buffer, 0, length)
                        length = assetsFileStream.read(buffer)
                    }
                    outputStream.flush()
                }
            }

        } catch (e: Exception) {
            // Errors are only logged, so the caller carries on without knowing whether the file
            // was fully copied.
            Log.d(TAG, e.localizedMessage)
        }
    }

    /**
     * Copy下目錄路徑裡所有檔案及資料夾 (Copy整包檔案)
     * @param context
     * @param assetsFolder assets裡檔案路徑 (src目標檔案)
     * @param destination 儲存路徑 (dest目標路徑)
     */
    fun copyAssetsFolderAndFiles(context: Context, assetsFolder: String, destination: String) {
        // list gives bare entry names, so each one is joined to the folder and destination paths;
        // the destination root itself is never created here.
        val subFile = AppUpdateManager.application.assets.list(assetsFolder)
        for (subPath in subFile) {
            // A name containing a dot is treated as a file: "logo.png" is copied, while "img" gets
            // mkdirs and a recursive copy from "assetsFolder/img" to "destination/img".
            if (subPath.contains(".")) {
                // 是檔案
                copyAssetsFile(context, "$assetsFolder/$subPath", "$destination/$subPath")
            } else {
                // 建立資料夾
                File("$destination/$subPath").mkdirs()
                // 繼續看下一層資料夾
                copyAssetsFolderAndFiles(context, "$assetsFolder/$subPath", "$destination/$subPath")
            }
        }
    }
}
