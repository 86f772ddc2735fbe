package com.torsalix.publicfamily

import SchoolServer
import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.liulishuo.filedownloader.services.FileDownloadService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import com.quanelia.klib.retrofit.RestExcuter
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.functions.Action1
import java.time.Duration

/** Runs the app as its manifest joins it (MyApp first) against the school server's stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** One stand-in for the whole run; the app reaches it through the JVM's proxy settings. */
        val server: SchoolServer by lazy {
            SchoolServer.start(0).also {
                System.setProperty("http.proxyHost", "127.0.0.1")
                System.setProperty("http.proxyPort", it.port().toString())
                System.setProperty("publicfamily.wx.base", "http://127.0.0.1:${it.port()}/")
            }
        }

        /**
         * FileDownloader's download service, one for the run: FileDownloader stays bound to the first, and creating
         * another would send the downloads' reports to that one, where no listener waits, so no later test heard them.
         */
        val downloads by lazy { Robolectric.buildService(FileDownloadService.SeparateProcessService::class.java).create().get().onBind(Intent()) }
    }

    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp

    @Before
    fun startServer() {
        server.down.clear() // a test that failed midway leaves no route down for the next
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        cacheBindStudents.clear() // a new process starts with no children cached
        // Robolectric starts no service on bind: play the system's part for FileDownloader's download service
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileDownloadService.SeparateProcessService::class.java), downloads)
    }

    /** Lets the main looper run (its clock moving on) until [done] holds, for at most 15 s. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The logged-in parent's unionid, as the app stores it. */
    val unionid: String get() = app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).getString("unionid", "")!!

    /** Runs one request of the app's api and waits for its reply on the main looper. */
    fun <T> call(request: RestExcuter<T>): T {
        var out: T? = null
        request.post(Action1 { out = it }).excute()
        until("reply") { out != null }
        return out!!
    }

    /** The view under this one that shows [text] (screens built in code carry no ids). */
    fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    fun Activity.tap(text: String) = assertTrue(text, window.decorView.withText(text)!!.performClick())

    fun tapInDialog(text: String) = assertTrue(text, ShadowDialog.getLatestDialog().window!!.decorView.withText(text)!!.performClick())

    /** The next screen [from] opened, as its class name. */
    fun nextScreen(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** A parent who logged in with WeChat before: the stored profile SplashActivity checks. */
    fun storedLogin(nickname: String = "家长") {
        val unionid = "oU" + nickname.hashCode().toString(16).padStart(26, '0')
        app.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("unionid", unionid).putString("nickname", nickname).putString("headurl", "")
                .putString("sex", "1").putString("source", "WECHAT").commit()
    }
}
