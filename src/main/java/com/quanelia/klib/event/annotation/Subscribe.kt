package com.quanelia.klib.event.annotation

import com.quanelia.klib.colligate.NULL_INT_VALUE
import com.quanelia.klib.colligate.NULL_STR_VALUE
import com.quanelia.klib.thread.ThreadMode

/**
 * Marks a public method with no parameter, or one ZEventPara parameter, as a ZEventBus subscriber
 * for posts with this tag and what (the defaults match posts that give none).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Subscribe(val tag: String = NULL_STR_VALUE, val thread: ThreadMode = ThreadMode.MainThread, val what: Int = NULL_INT_VALUE)
