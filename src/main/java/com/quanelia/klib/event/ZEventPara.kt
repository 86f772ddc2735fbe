package com.quanelia.klib.event

/**
 * Marks an object that can be posted on ZEventBus and passed to a one-parameter subscriber.
 */
interface ZEventPara
