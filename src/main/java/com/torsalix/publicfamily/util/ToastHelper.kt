package com.torsalix.publicfamily.util

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.torsalix.publicfamily.relativeDayLabel
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Small helpers for toasts, the app version, menu URLs, file names and dates.
 */
object ToastHelper {

    fun show(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun hideKeyboard(activity: Activity) {
        activity.currentFocus?.let { KeyboardUtils.hideSoftInput(activity, it) }
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /**
     * The query of a menu URL as an ordered, editable map. The text is split by hand, because a
     * "#" value is a placeholder here, not a fragment.
     */
    fun parseUrlParams(url: String?): MutableMap<String, String?> {
        val map = LinkedHashMap<String, String?>()
        url.orEmpty().substringAfter('?', "").split('&').filter { it.isNotEmpty() }.forEach {
            map[it.substringBefore('=')] = it.substringAfter('=', "")
        }
        return map
    }

    /** The URL without its query, followed by params as its new query; a null value is sent empty. */
    fun buildUrl(url: String?, params: Map<String, String?>): String {
        val base = url.orEmpty().substringBefore('?')
        if (params.isEmpty()) return base
        return base + "?" + params.entries.joinToString("&") { "${it.key}=${it.value.orEmpty()}" }
    }

    /** Last path segment of a URL, without its query. */
    fun fileNameOf(url: String?): String = url.orEmpty().substringBefore('?').substringAfterLast('/')

    fun splitTo(s: String, out: ArrayList<String>) {
        out.addAll(s.split(","))
    }

    fun previewImages(context: Context, index: Int, urls: ArrayList<String>) = context.showPictures(index, urls)

    /** Reformats a date; text that does not fit fromPattern is returned as it is. */
    fun convertDate(date: String, fromPattern: String, toPattern: String): String = try {
        SimpleDateFormat(toPattern).format(SimpleDateFormat(fromPattern).parse(date))
    } catch (e: ParseException) {
        date
    }

    /** Day group of a server time: 今天/昨天/前天/更早些. */
    fun getTimeDesc(time: String): String = time.relativeDayLabel("yyyy-MM-dd HH:mm:ss")
}
