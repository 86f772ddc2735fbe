/*
 * Turns an object's public @Subscribe methods, inherited ones included, into ZEvent keys paired
 * with EventHandlers; subscribers keep every handler per key, interceptors keep one.
 */
package com.quanelia.klib.event

import com.quanelia.klib.event.annotation.Subscribe
import java.lang.reflect.Method

/**
 * Finds an object's subscriber methods, keyed by the event each one takes.
 */
interface HandlerFinder {

    fun findAllSubscribers(listener: Any): Map<ZEvent, Set<EventHandler>>

    fun findAllInterceptors(interceptor: Any): Map<ZEvent, EventHandler>

    companion object {
        /** Reads the public @Subscribe methods, inherited ones included. */
        @JvmField
        val ANNOTATED: HandlerFinder = object : HandlerFinder {
            override fun findAllSubscribers(listener: Any): Map<ZEvent, Set<EventHandler>> {
                val found = HashMap<ZEvent, MutableSet<EventHandler>>()
                // Equal keys share one set; ZEvent equality also compares paraType, so the same
                // tag and what with different parameter classes give separate sets.
                subscribed(listener).forEach { (key, handler) -> found.getOrPut(key) { HashSet() }.add(handler) }
                return found
            }

            // toMap keeps the last pair for a repeated key, so only one interceptor method per key
            // survives.
            override fun findAllInterceptors(interceptor: Any) = subscribed(interceptor).toMap()

            // Methods with two or more parameters are skipped, since handleEvent passes at most
            // the event's para.
            private fun subscribed(target: Any) = target.javaClass.methods
                    .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.size <= 1 }
                    .map { method: Method ->
                        val subscribe = method.getAnnotation(Subscribe::class.java)!!
                        ZEvent(subscribe.tag, subscribe.what, null, method.parameterTypes.firstOrNull()) to
                                EventHandler(target, method, subscribe.thread)
                    }
        }
    }
}
