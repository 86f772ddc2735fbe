package com.quanelia.klib.event

import com.quanelia.klib.thread.ThreadMode
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Calls one subscriber method on its target; equal for the same target object and method.
 */
class EventHandler(private val target: Any, private val method: Method, val threadMode: ThreadMode) {

    var isValid = true
        private set

    init {
        method.isAccessible = true
    }

    fun invalidate() {
        isValid = false
    }

    /**
     * Passes the event's para to a one-parameter method; returns what the method returns.
     */
    @Throws(InvocationTargetException::class)
    fun handleEvent(event: ZEvent): Any? =
            if (method.parameterTypes.isEmpty()) method.invoke(target) else method.invoke(target, event.para)

    override fun equals(other: Any?) = other is EventHandler && target === other.target && method == other.method

    override fun hashCode() = 31 * System.identityHashCode(target) + method.hashCode()

    override fun toString() = "EventHandler(${target.javaClass.name}.${method.name})"
}
