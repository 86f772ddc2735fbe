/*
 * Shared compile-time constants: string names, null markers and layout sizes.
 */
package com.quanelia.klib.colligate

/**
 * 日志字符串
 */
const val Dagger_OKHTTP_LOGGER = "dol"

/**
 * 线程强制
 */
const val THREAD_ENFORCER = "ZWEnforcer"

/**
 * 数据库名称
 */
const val DATABASE_NAME = "sqlite_master"

const val NULL_STR_VALUE = "NULL_VALUE"
const val NULL_INT_VALUE = Int.MIN_VALUE

/**
 * These match Android's ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT values.
 */
const val MATCH_PARENT = -1
const val WRAP_CONTENT = -2
