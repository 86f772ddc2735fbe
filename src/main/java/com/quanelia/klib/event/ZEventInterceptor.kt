package com.quanelia.klib.event

/**
 * Its @Subscribe methods run before the subscribers of the same event; the event goes on only when
 * they return true. bus is set on registerInterceptor.
 */
abstract class ZEventInterceptor {
    var bus: ZEventBus? = null
}
