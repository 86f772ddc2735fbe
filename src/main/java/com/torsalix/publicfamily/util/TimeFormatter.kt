package com.torsalix.publicfamily.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Friendly message times: 刚刚, N分钟前, 今天 HH:mm, 昨天 HH:mm, MM-dd HH:mm, or the full date for
 * another year.
 */
object TimeFormatter {

    /** A server time "yyyy-MM-dd HH:mm:ss"; other text is returned as it is. */
    fun format(time: String): String = try {
        format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time))
    } catch (e: ParseException) {
        time
    }

    fun format(date: Date): String {
        val diff = System.currentTimeMillis() - date.time
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        val days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
        val pattern = when {
            diff in 0 until 60_000 -> return "刚刚"
            diff in 0 until 3_600_000 -> return "${diff / 60_000}分钟前"
            sameYear && days == 0 -> "今天 HH:mm"
            sameYear && days == 1 -> "昨天 HH:mm"
            sameYear -> "MM-dd HH:mm"
            else -> "yyyy-MM-dd HH:mm"
        }
        return SimpleDateFormat(pattern).format(date)
    }
}
