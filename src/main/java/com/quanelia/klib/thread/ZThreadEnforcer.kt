/*
 * Sends a Runnable either to the main thread or to background work.
 */
package com.quanelia.klib.thread

interface ZThreadEnforcer {
    fun enforceMainThread(runnable: Runnable)

    fun enforceBackground(runnable: Runnable)
}
