package com.torsalix.publicfamily

import android.os.Environment
import com.quanelia.klib.extension.kApplication
import java.io.File
import java.io.IOException

/**
 * App-wide constants and the app's own folders (inside its external files dir, so the FileProvider
 * of ApkInstaller can reach the downloaded apk). Every folder getter creates its folder.
 */
object AppConfig {

    // The one preferences file.
    const val PREFS_NAME = "publicfamily"

    // WeChat and QQ sign-in; the services are stand-ins, so the ids are placeholders.
    const val WX_APPID = "wx_app_id_placeholder"
    const val WX_SECRETID = "wx_app_secret_placeholder"
    const val tencentAppId = "qq_app_id_placeholder"

    /** WeChat OAuth base URL; the system property "publicfamily.wx.base" points it elsewhere. */
    val wxApiBaseUrl: String
        get() = System.getProperty("publicfamily.wx.base", "https://api.weixin.qq.com/")

    private fun dir(name: String): String {
        val dir = File(kApplication.getExternalFilesDir(null), name)
        dir.mkdirs()
        return dir.path
    }

    fun getFilePath(name: String): String = getDownloadDir() + name

    fun getDownloadDir(): String = dir("download") + File.separator

    fun voiceDir(): String = dir("voice") + File.separator

    /** Recording needs external storage: without it this throws IOException. */
    @Throws(IOException::class)
    fun recordDir(): String {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) throw IOException("no external storage")
        return dir("record") + File.separator
    }

    fun getPhotoDir(): String = dir("photo")

    fun getImageDir(): String = dir("image")

    fun imageDirectory(): String = getImageDir() + File.separator
}
