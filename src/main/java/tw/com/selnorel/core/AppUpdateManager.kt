/*
 * Keeps a local copy of web content in sync with a server manifest. startCheck reads the local
 * Version.json, fetches the server manifest and, when the server version is higher, copies the
 * live folder into a cache folder. It compares md5 values to build add and delete lists, downloads
 * changed files into the cache and removes stale ones. Only when no download failed does it copy
 * the cache back over the live folder and write the new manifest. initialize must run before the
 * cache folder or manifest file is first used.
 */
package tw.com.selnorel.core

import android.app.Application
import android.util.Log
import com.google.gson.Gson
import com.renmerix.study.teamms.mini.data.remote.ApiManager
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import tw.com.selnorel.data.other.Version
import tw.com.selnorel.util.FileUtil

object AppUpdateManager {

    val TAG = "AppUpdateManager"
    /**
     * Must be set by initialize before webCacheDirFile or localVersionFile is first read, or the
     * lateinit access throws.
     */
    lateinit var application: Application

    /**
     * The live folder that a successful update replaces. It uses a fixed absolute path and is
     * created on first access.
     */
    val webDirFile : File by lazy {
                                            File("/storage/emulated/0/android/data/tw.com.selnorel/apps/7cplay/www")
                                                .also {
                                                    it.mkdirs()
                                                    Log.d(TAG, it.path)
                                                }
                                        }

    /**
     * The staging copy where downloads and deletions happen before they are copied back to the
     * live folder.
     */
    private val webCacheDirFile : File by lazy {
                                            File(application.cacheDir, "www")
                                                .also {
                                                    it.mkdirs()
                                                    Log.d(TAG, it.path)
                                                }
                                        }

    /**
     * On first access, if Version.json is missing, both folders are seeded from the "www" assets.
     * Being lazy, this check runs only once per process.
     */
    val localVersionFile : File by lazy {
                                            File(webDirFile.path, "Version.json")
                                                .also {
                                                    if (!it.exists()) {
                                                        FileUtil.copyAssetsFolderAndFiles(application, "www", webDirFile.path)
                                                        FileUtil.copyAssetsFolderAndFiles(application, "www", webCacheDirFile.path)
                                                    }
                                                }
                                        }

    /**
     * Both counters are reset by downloadFiles. Concurrent IO coroutines change them only while
     * holding the object's lock.
     */
    private var downloadFailCount = 0
    private var downloadSuccessCount = 0
    /**
     * Both lists are replaced with new lists on each checkFile call.
     */
    private var addFiles = mutableListOf<Version.File>()
    private var deleteFiles = mutableListOf<Version.File>()
    private val gson = Gson()

    fun initialize(application: Application){
        this.application = application
    }

    /**
     * Blocks the calling thread for the whole check and download. The callback gets (files to
     * download, successes so far) and runs on an IO thread.
     */
    fun startCheck(callback: (Int, Int) -> Unit){
        runBlocking {
            val localVersion = getLocalVersion()
            localVersion?.let {
                ApiManager.updateUrl()
                // The server manifest address comes from the local manifest, not from the server.
                val serverVersion = getServerVersion(it.JSON_Url)
                serverVersion?.let {
                    // For example, local 3 and server 4 starts an update, while equal or lower
                    // versions only log a message.
                    if (serverVersion.version > localVersion.version) {

                        // Wiping and refilling the cache makes it an exact copy of the live
                        // folder, so only changed files need to be fetched.
                        val isDeleteCache = webCacheDirFile.deleteRecursively()
                        Log.d(TAG, "isDeleteCache : $isDeleteCache")

                        val copyFileToCache = webDirFile.copyRecursively(webCacheDirFile)
                        Log.d(TAG, "copyFileToCache : $copyFileToCache")

                        checkFile(localVersion, serverVersion)
                        downloadFiles(serverVersion.package_Url, addFiles, callback)
                        deleteFiles(deleteFiles)

                        // If any download failed, the live folder and its manifest stay as they
                        // were, and the next run wipes the cache again.
                        if (downloadFailCount == 0) {

                            val isDeleteCache = webDirFile.deleteRecursively()
                            Log.d(TAG, "isDeleteCache : $isDeleteCache")

                            val copyFileToCache = webCacheDirFile.copyRecursively(webDirFile)
                            Log.d(TAG, "copyFileToCache : $copyFileToCache")

                            // The copy brought back the old Version.json, so the server manifest
                            // is written over it to record the new version.
                            localVersionFile.writeText(gson.toJson(serverVersion))
                            Log.d(TAG,"Update Success")
                        }
                        else {
                            Log.d(TAG,"Update Fail => Dowmload Fail Count : $downloadFailCount")
                        }
                    }
                    else {
                        Log.d(TAG,"Currently the latest version")
                    }
                }
            }
        }
    }

    fun initLocalWeb(){
        ApiManager.updateUrl()
    }

    /**
     * Returns null if the file is unreadable, not valid JSON, or any other exception occurs. This
     * makes startCheck and checkAllFile do nothing.
     */
    private fun getLocalVersion() : Version? {
        return try {
                    val localVersion = localVersionFile.readText(charset = Charsets.UTF_8)
                    val version = gson.fromJson(localVersion, Version::class.java)
                    Log.d(TAG,"Local Version : ${version.version}")
                    version
                } catch (e: Exception) {
                    Log.d(TAG,"getLocalVersion error : $e")
                    null
                }
    }

    private fun getServerVersion(jsonUrl: String) : Version? {
        return try {
                    val url = URL(jsonUrl)
                    val br = BufferedReader(InputStreamReader(url.openStream()))
                    // Only the first line is parsed, so the manifest must be served on a single
                    // line.
                    val serverVersion = br.use { it.readLine() }
                    val version = gson.fromJson(serverVersion, Version::class.java)
                    Log.d(TAG,"Server Version : ${version.version}")
                    version
                } catch (e: Exception) {
                    Log.d(TAG,"getServerVersion error : $e")
                    null
                }
    }

    // Files changed or only on the server go to addFiles, files only present locally go to deleteFiles.
    private fun checkFile(localVersion: Version, serverVersion: Version) {
        addFiles = mutableListOf()
        deleteFiles = mutableListOf()

        // For example, local {a.js md5 1, b.css} and server {a.js md5 2, c.html} give deleteFiles
        // [b.css] and addFiles [a.js, c.html]. Files are matched by path, and first throws when no
        // match exists.
        for (file in localVersion.files) {
            try {
                serverVersion.files.first { it.file == file.file }
            } catch (e: NoSuchElementException){
                deleteFiles.add(file)
            }
        }

        for (file in serverVersion.files) {
            try {
                val localFile = localVersion.files.first { it.file == file.file }
                if (file.md5 != localFile.md5) {
                    addFiles.add(file)
                }
            } catch (e: NoSuchElementException){
                addFiles.add(file)
            }
        }
    }

    /**
     * The outer Main coroutine starts one IO child per file. join waits until all children finish,
     * so the logged counts are final.
     */
    private fun downloadFiles(baseUrl: String, files: MutableList<Version.File>, callback: (Int, Int) -> Unit): Int {
        return runBlocking {
            downloadSuccessCount = 0
            downloadFailCount = 0

            val startTime = System.currentTimeMillis()

            launch(Dispatchers.Main) {
                for (file in files){
                    launch(Dispatchers.IO) {
                        try {
                            // Plain concatenation, so baseUrl must end in a separator unless the
                            // file paths start with one.
                            val url = baseUrl + file.file
                            val result = ApiManager.service.downloadFile(url).execute()
                            result.body()?.let {
                                // Files are written only into the cache folder, never into the
                                // live folder.
                                if (writeResponseBodyToDisk(it, webCacheDirFile.path, file.file)) {
                                    // The lock keeps the increment and the callback's count in
                                    // step across parallel downloads.
                                    synchronized(this@AppUpdateManager) {
                                        downloadSuccessCount += 1
                                        callback(files.size, downloadSuccessCount)
                                    }
                                } else {
                                    synchronized(this@AppUpdateManager) { downloadFailCount += 1 }
                                }
                            } ?: run {
                                // A missing body counts as a failure, just like a write error or
                                // any exception.
                                synchronized(this@AppUpdateManager) { downloadFailCount += 1 }
                            }
                        }catch (e: Exception){
                            synchronized(this@AppUpdateManager) { downloadFailCount += 1 }
                        }
                    }
                }
            }.join()

            val endTime = System.currentTimeMillis() - startTime

            Log.d(TAG,"Download Complete in $endTime ms")
            Log.d(TAG,"Total Count ${files.size}")
            Log.d(TAG,"Success Count $downloadSuccessCount")
            Log.d(TAG,"Fail Count $downloadFailCount")
        }
    }

    /**
     * Returns false if the path leaves savePath or an IO error occurs. Backslashes become slashes,
     * so "js\app.js" is saved as savePath/js/app.js.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, savePath: String, fileName: String): Boolean {

        try {
            val filePath = "$savePath/$fileName".replace('\\','/')

            // Rejects names such as "../x" that resolve outside savePath.
            if (!isInsideDirectory(File(savePath), File(filePath))) {
                return false
            }

            // Create directory.
            val fileDirectoryPath = filePath.substringBeforeLast("/")
            // filePath always contains savePath plus a slash, so the substring is the file's
            // parent folder.
            File(fileDirectoryPath).mkdirs()

            val outputFile = File(filePath)

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                val buffer = ByteArray(4096)

                inputStream = body.byteStream()
                outputStream = FileOutputStream(outputFile)

                while (true) {

                    val read = inputStream.read(buffer)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(buffer, 0, read)
                }

                outputStream.flush()
            } catch (e: IOException) {
                return false
            } finally {
                // The streams are closed even after an error. An IOException thrown by close is
                // caught by the outer catch and returns false.
                if (inputStream != null) {
                    inputStream.close()
                }

                if (outputStream != null) {
                    outputStream.close()
                }
            }
        } catch (e: IOException) {
            return false
        }

        return true
    }

    /**
     * Deletes only inside the cache folder. Paths outside it are skipped silently.
     */
    private fun deleteFiles (files: MutableList<Version.File>){
            files.forEach { file ->
                val target = File(webCacheDirFile.path + "/" + file.file)
                if (isInsideDirectory(webCacheDirFile, target)) {
                    target.delete()
                }
            }
    }

    private fun isInsideDirectory(baseDir: File, target: File): Boolean {
        return try {
            // Canonical paths resolve "..". The added separator stops a sibling folder such as
            // "wwwx" from matching, and the base folder itself does not count as inside.
            target.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    fun getApiUrl() : String {
        // Unlike getLocalVersion, any read or parse exception reaches the caller.
        val localVersion = localVersionFile.readText(charset = Charsets.UTF_8)
        val version = Gson().fromJson(localVersion, Version::class.java)
        return version.aPIUrl
    }

    /**
     * Fetches any file in the local manifest that is missing from the live folder, writing
     * straight into it. There is no version check or cache staging, and the network calls run
     * synchronously on the caller's thread.
     */
    fun checkAllFile(){
        val localVersion = getLocalVersion()
        localVersion?.let {
            it.files.forEach { file ->
                val filePath = "${webDirFile.path}/${file.file}".replace('\\','/')
                if (!File(filePath).exists()) {
                    val url = it.package_Url + file.file
                    val result = ApiManager.service.downloadFile(url).execute()
                    result.body()?.let {
                        writeResponseBodyToDisk(it, webDirFile.path, file.file)
                    }
                }
            }
        }
    }

}
