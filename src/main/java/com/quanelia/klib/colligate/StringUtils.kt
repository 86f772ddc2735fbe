package com.quanelia.klib.colligate

object StringUtils {
    /** True for null and for "". */
    fun isEmpty(str: CharSequence?) = str == null || str.length == 0
}
