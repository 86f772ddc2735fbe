/*
 * Shared app helpers: a lazily built FamilyPresenter and a student list held as top-level
 * singletons, string checks and URL coding, a relative-day label, Anko DSL builders that wrap
 * custom and third-party views, and download support. For downloads, createDownloadTask configures
 * a FileDownloader task, and showDownloadNotification posts its progress, creating its
 * notification channel on first use on API 26 and up. PublicFamilyUtils forwards to the extension
 * functions so they can be called as plain functions with the receiver passed first.
 */
package com.torsalix.publicfamily

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView
import com.torsalix.publicfamily.api2.FamilyPresenter
import com.torsalix.publicfamily.api3.ParentApi
import com.torsalix.publicfamily.custom.CircleImageView
import com.torsalix.publicfamily.custom.NoScrollGridView
import com.torsalix.publicfamily.custom.PageScrollView
import com.torsalix.publicfamily.custom.SquareImageView
import com.torsalix.publicfamily.custom.SurfaceVideoView
import com.torsalix.publicfamily.custom.TitleBar
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.quanelia.klib.extension.get
import com.quanelia.klib.extension.getResColor
import com.quanelia.klib.extension.linearLP
import com.quanelia.klib.extension.minus
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import io.github.rockerhieu.emojicon.EmojiconEditText
import io.github.rockerhieu.emojicon.EmojiconTextView
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import org.jetbrains.anko.AnkoViewDslMarker
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

/**
 * Built on first access and then shared by every caller for the life of the process, using the
 * ParentApi class reference.
 */
val restDao: FamilyPresenter by lazy { FamilyPresenter(ParentApi::class) }

/**
 * Starts empty on first access; every reader gets the same list instance, so adding or clearing
 * here affects all users.
 */
val cacheBindStudents: MutableList<Student> by lazy { arrayListOf<Student>() }

/**
 * Only the length is checked: an empty string gives false, and any 11-character string gives true
 * whether or not it holds digits.
 */
fun String.isPhoneNumber()= if (TextUtils.isEmpty(this)) false else this.length == 11

/**
 * URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters; a malformed escape
 * throws IllegalArgumentException.
 */
inline fun String.urlDecode(): String = URLDecoder.decode(this, "UTF-8")

/**
 * URLEncoder encodes a space as '+', so "a b" becomes "a+b"; the charset name is case-insensitive,
 * so this matches the decoder above.
 */
inline fun String.urlEncode(): String = URLEncoder.encode(this, "utf-8")


// 按日期返回 今天/昨天/前天/更早些
inline fun String.relativeDayLabel(formatType: String): String {
    // The string must match formatType, or parse throws ParseException instead of returning a
    // label.
    val targetDate = SimpleDateFormat(formatType).parse(this)
    val nowDate = GregorianCalendar().time
    // A day counts as the same only when all three components read through the klib get operator
    // are equal.
    if (targetDate[0] == nowDate[0] && targetDate[1] == nowDate[1] && targetDate[2] == nowDate[2])
        return "今天" //今天

    // Each later check compares against a date stepped back once more from the previous one with
    // the klib minus extension.
    val yesterDay = nowDate.minus(1)
    if (targetDate[0] == yesterDay[0] && targetDate[1] == yesterDay[1] && targetDate[2] == yesterDay[2])
        return "昨天" //昨天

    val beforeYesterDay = yesterDay.minus(1)
    if (targetDate[0] == beforeYesterDay[0] && targetDate[1] == beforeYesterDay[1] && targetDate[2] == beforeYesterDay[2])
        return "前天" //前天

    // Any date that matched none of the three comparisons falls through to this label.
    return "更早些"
}

/**
 * ankoView builds the view from the parent's context, adds it to the receiving ViewManager, then
 * runs init on it; a theme of 0 uses the context unwrapped.
 */
inline fun ViewManager.pageScrollView(theme: Int = 0, init: (@AnkoViewDslMarker PageScrollView).() -> Unit) = ankoView({ PageScrollView(it) }, theme) { init() }

inline fun ViewManager.smartRefreshLayout(theme: Int = 0, init: (@AnkoViewDslMarker SmartRefreshLayout).() -> Unit) = ankoView({ SmartRefreshLayout(it) }, theme) { init() }

inline fun ViewManager.squareImageView(theme: Int = 0, init: (@AnkoViewDslMarker SquareImageView).() -> Unit) = ankoView({ SquareImageView(it) }, theme) { init() }

inline fun ViewManager.circleImageView(theme: Int = 0, init: (@AnkoViewDslMarker CircleImageView).() -> Unit) = ankoView({ CircleImageView(it) }, theme) { init() }

inline fun ViewManager.swipeMenuRecyclerView(theme: Int = 0, init: (@AnkoViewDslMarker SwipeMenuRecyclerView).() -> Unit) = ankoView({ SwipeMenuRecyclerView(it)}, theme) { init() }

inline fun ViewManager.emojiconTextView(theme: Int = 0, init: (@AnkoViewDslMarker EmojiconTextView).() -> Unit) = ankoView({ EmojiconTextView(it)}, theme) { init() }

inline fun ViewManager.emojiconEditText(theme: Int = 0, init: (@AnkoViewDslMarker EmojiconEditText).() -> Unit) = ankoView({ EmojiconEditText(it)}, theme) { init() }

inline fun ViewManager.noScrollGridView(theme: Int = 0, init: (@AnkoViewDslMarker NoScrollGridView).() -> Unit) = ankoView({ NoScrollGridView(it) }, theme) { init() }

/**
 * Title and background colour are set inside the factory before init runs, so init can still
 * override them.
 */
inline fun ViewManager.titleBar(title: String, bgColor: Int, theme: Int = 0, init: (@AnkoViewDslMarker TitleBar).() -> Unit) = ankoView({ TitleBar(it).apply {
    addTitle(title)
    setBgColor(bgColor)
} }, theme) { init() }

inline fun ViewManager.surfaceVideoView(theme: Int = 0, init: (@AnkoViewDslMarker SurfaceVideoView).() -> Unit) = ankoView({ SurfaceVideoView(it) }, theme) { init() }

inline fun Any.showDownloadNotification(context: Context, manager: NotificationManager, progress: Int, notificationId: Int) {
    // Notification channels exist only from API 26, so the channel is created once, when the
    // lookup by this id finds nothing.
    if (android.os.Build.VERSION.SDK_INT >= 26) {
        if(manager.getNotificationChannel("com_torsalix_publicfamily_channel_dlid") == null) {
            val channel = NotificationChannel("com_torsalix_publicfamily_channel_dlid", "com_torsalix_publicfamily_channel_dlname", NotificationManager.IMPORTANCE_LOW)
            // Vibration and sound are turned off so repeated progress updates stay silent.
            channel.enableVibration(false)
            channel.setSound(null, null)
            manager.createNotificationChannel(channel)
        }
    }
    // The progress bar has a maximum of 100, so progress is read as a percentage; for example, 42
    // gives the title "下载中...42%".
    val notification = NotificationCompat.Builder(context, "com_torsalix_publicfamily_channel_dlid")
            .setContentTitle("下载中..." + progress + "%")
            .setContentText("正在下载")
            .setProgress(100, progress, false)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setAutoCancel(true)   //点击通知后是否取消
            .build()
    // Posting under the same notificationId replaces the earlier notification, so repeated calls
    // update one entry.
    manager.notify(notificationId, notification)
}

/**
 * The task is only configured and returned; nothing downloads until the caller starts it, after
 * which the listener receives its callbacks.
 */
inline fun Any.createDownloadTask(url: String, path: String, listener: FileDownloadListener): BaseDownloadTask {
    return FileDownloader
            .getImpl()
            .create(url)
            .setPath(path, false) //  表示路径是否只是文件夹目录，然后使用url作为文件名的方式
            .setAutoRetryTimes(30)// 失败时重试次数
            .setCallbackProgressTimes(300)// 进度回调的最大次数
            .setMinIntervalUpdateSpeed(400)// 更新下载速度的最小间隔(毫秒)
            .setListener(listener)
}

/**
 * Builds a vertical block: a row with the title and a small "NOTICE" label, then a 150dp × 2dp red
 * bar underneath, with 20dp side padding and no bottom padding.
 */
inline fun ViewManager.noticeSection(title: String, theme: Int = 0, init: (@AnkoViewDslMarker LinearLayout).() -> Unit) = ankoView({ LinearLayout(it).apply {
    orientation = LinearLayout.VERTICAL
    setPadding( dip(20), dip(17), dip(20), 0)
    linearLayout {
        textView(title) {
            textColor = context.getResColor(R.color.personal_black)
        }
        textView("NOTICE") {
            textSize = 11f
            textColor = context.getResColor(R.color.main_timecolor)
        }.lparams() {
            leftMargin = dip(15)
        }
    }
    view {
        backgroundColor = context.getResColor(R.color.app_red)
        layoutParams = linearLP(dip(150), dip(2)) {
            topMargin = dip(5)
        }
    }
}} ,theme){ init() }

inline fun TextView.setDrawableWithPadding(resId: Int, padding: Int = 0) {
    val drawableR = resources.getDrawable(resId)
    // setCompoundDrawables draws nothing unless bounds are set, so the drawable's minimum size is
    // used as its bounds.
    drawableR.setBounds(0, 0, drawableR.minimumWidth, drawableR.minimumHeight)
    // The drawable goes at the end (right) position, and the left, top and bottom drawables are
    // cleared.
    setCompoundDrawables(null, null, drawableR, null)
    compoundDrawablePadding = padding
}

/**
 * The top-level helpers above, called with the receiver as the first argument.
 */
object PublicFamilyUtils {
    /**
     * A null argument is decoded as an empty string instead of throwing.
     */
    fun urlDecode(s: String?): String = s.orEmpty().urlDecode()

    fun setDrawableWithPadding(view: TextView, resId: Int, padding: Int = 0) = view.setDrawableWithPadding(resId, padding)

    fun createDownloadTask(receiver: Any, url: String, path: String, listener: FileDownloadListener): BaseDownloadTask =
            receiver.createDownloadTask(url, path, listener)

    /**
     * The channel check and the notify call happen inside the extension; this only passes the
     * arguments through.
     */
    fun showDownloadNotification(receiver: Any, context: Context, manager: NotificationManager, progress: Int, notificationId: Int) =
            receiver.showDownloadNotification(context, manager, progress, notificationId)
}
