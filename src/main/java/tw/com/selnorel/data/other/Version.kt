package tw.com.selnorel.data.other

/**
 * Version.json: the web app's version, where the update comes from and the files it holds.
 */
data class Version(
    val version: Int,
    // 伺服器上 Version.json 的網址
    val JSON_Url: String,
    // 下載檔案的根網址，接上 File.file
    val package_Url: String,
    // Retrofit 的 base URL，須以 "/" 結尾
    val aPIUrl: String,
    val files: List<File>
) {
    /**
     * file is a path relative to the web folder, md5 its checksum.
     */
    data class File(
        val file: String,
        val md5: String
    )
}
