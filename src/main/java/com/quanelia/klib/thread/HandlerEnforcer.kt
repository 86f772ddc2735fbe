package com.quanelia.klib.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.quanelia.klib.colligate.THREAD_ENFORCER

/**
 * Main-thread work goes to the main looper; background work to one worker thread, started on first use.
 */
class HandlerEnforcer private constructor() : ZThreadEnforcer {

    companion object {
        @JvmStatic
        fun newInstance(): ZThreadEnforcer = HandlerEnforcer()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundHandler by lazy { Handler(HandlerThread(THREAD_ENFORCER).apply { start() }.looper) }

    override fun enforceMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    override fun enforceBackground(runnable: Runnable) {
        backgroundHandler.post(runnable)
    }
}
