package com.quanelia.klib.extension

import com.quanelia.klib.colligate.StringUtils
import java.util.Calendar
import java.util.Date

/** True for null and for "". */
fun CharSequence?.isEmptyOrNull() = StringUtils.isEmpty(this)

private val DATE_FIELDS = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)

/** [0] year, [1] month (0-based), [2] day of month, [3] hour, [4] minute, [5] second. */
operator fun Date.get(index: Int) = Calendar.getInstance().apply { time = this@get }.get(DATE_FIELDS[index])

/** A new date days calendar days earlier. */
operator fun Date.minus(days: Int): Date = Calendar.getInstance().apply { time = this@minus; add(Calendar.DAY_OF_MONTH, -days) }.time
