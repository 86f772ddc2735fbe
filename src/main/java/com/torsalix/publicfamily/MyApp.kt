/*
 * Sets up the app process: it installs multidex, points the REST client at its base URL with a
 * logging interceptor and a token interceptor, and sets up the file downloader. The token
 * interceptor reads the shared TokenHolder and, on a 401, the unionid kept in the lazily opened
 * preferences. The WeChat and Tencent SDK clients are built only when first requested. After
 * creation, reflection sets the flag that marks the hidden API warning as shown.
 */
package com.torsalix.publicfamily

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.support.multidex.MultiDex
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.torsalix.publicfamily.util.Base64Util
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection
import com.quanelia.klib.KApp
import com.quanelia.klib.ZSetting
import com.quanelia.klib.extension.kApplication
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import java.net.Proxy

class MyApp : KApp() {
    /**
     * Filled by requireWxApi on first use and reused after that.
     */
    var wxApi: IWXAPI? = null
    /**
     * Filled by requireTencent on first use and reused after that.
     */
    var tencent: Tencent? = null


    var student: Student? = null

    override fun onAfterCreate() {
        super.onAfterCreate()
        hideHiddenApiWarning()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so the secondary dex files load before any class in them is
        // used.
        MultiDex.install(this)
    }

    override fun initSetting(builder: ZSetting.Builder) {
        super.initSetting(builder)
        builder.setRestBaseUrl("http://school-api.example:9208/display-rest/")
        // bodies and token headers go to the log only in a debuggable build
        val logLevel = if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        builder.addCustomInterceptors(HttpLoggingInterceptor().setLevel(logLevel),
                object : Interceptor {
                    // Copies each request with its method and body, and adds the token and
                    // systemid headers whenever TokenHolder has a token; with no token the request
                    // goes out unchanged.
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                        val builder = request.newBuilder().method(request.method(), request.body())
                        if (TokenHolder.getToken() != null) {
                            builder.header("token", TokenHolder.getToken()?.token)
                            builder.header("systemid", "parent")
                        }
                        val proceed = chain.proceed(builder.build())
                        // token rejected: fetch a new one and retry the request once
                        if (proceed.code() == 401) {
                            // Refresh path: posts the stored unionid to getToken, parses the reply
                            // as TokenInfo, saves it and replays the original request with the new
                            // token.
                            println("")
                            // A missing unionid key sends an empty username.
                            val name = operator.getString("unionid", "")
                            // A bare client without these interceptors, so the token call can't
                            // re-enter this interceptor or loop on its own 401.
                            val client = OkHttpClient()
                            val builder = Request.Builder()
                                    .url("http://school-api.example:9208/display-rest/" + "getToken")
                                    .post(FormBody.Builder().add("username", name).build())
                            val tokenResponse = client.newCall(builder.header("Authorization", "Basic " + Base64Util.encode("".toByteArray())).header("systemid","parent").build()).execute()
                            // a body that is no token (an error page) leaves the 401 as it is
                            val fromJson = try { Gson().fromJson(tokenResponse.body()?.string(), TokenInfo::class.java) } catch (e: JsonParseException) { null }
                            if (fromJson != null) {
                                TokenHolder.setToken(fromJson)
                                println("token refreshed")
                                val builder = request.newBuilder().method(request.method(), request.body())
                                builder.header("token", fromJson.token)
                                builder.header("systemid", "parent")
                                println("")
                                // Frees the 401 response and its connection before the retry,
                                // whose result is returned even if it is another 401.
                                proceed.close()
                                return chain.proceed(builder.build())
                            }

                        }
                        return proceed;
                    }
                })
        // Connect and read timeouts are 15,000 ms (15 s), and downloads bypass any system proxy.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(FileDownloadUrlConnection.Creator(FileDownloadUrlConnection.Configuration().connectTimeout(15_000).readTimeout(15_000).proxy(Proxy.NO_PROXY)))
                .commit()


    }

    /**
     * Creates the WeChat API once, registers the app id on it, and returns the cached instance on
     * later calls.
     */
    fun requireWxApi(): IWXAPI {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APPID, true)
            wxApi?.registerApp(AppConfig.WX_APPID)
        }
        return wxApi!!
    }

    /**
     * Creates the Tencent instance for the configured app id on the first call only.
     */
    fun requireTencent(): Tencent {
        if (tencent == null) {
            tencent = Tencent.createInstance(AppConfig.tencentAppId, this)
        }
        return tencent!!
    }

    // marks the hidden API warning as already shown so the system does not display it
    private fun hideHiddenApiWarning() {
        // Each reflective step has its own try, so a failure in one is printed and skipped and the
        // other still runs.
        try {
            val forName = Class.forName("android.content.pm.PackageParser\$Package")
            val parameterTypes = arrayOf(String::class.java)
            val declaredConstructor = forName.getDeclaredConstructor(*parameterTypes)
            declaredConstructor.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val cls = Class.forName("android.app.ActivityThread")
            val declaredMethod = cls.getDeclaredMethod("currentActivityThread")
            declaredMethod.isAccessible = true
            // A static method, so it is invoked with a null receiver to get the process's
            // ActivityThread.
            val activityThread = declaredMethod.invoke(null)
            val declaredField = cls.getDeclaredField("mHiddenApiWarningShown")
            declaredField.isAccessible = true
            declaredField.setBoolean(activityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opened on first access; the token interceptor reads unionid from here.
     */
    val operator: SharedPreferences by lazy {
        kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    }
}
