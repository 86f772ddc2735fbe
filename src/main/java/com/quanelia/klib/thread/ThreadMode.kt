package com.quanelia.klib.thread

/**
 * Where a subscriber runs: on the main thread, on the bus's background thread, or inline on the
 * posting thread (PostThread).
 */
enum class ThreadMode {
    MainThread, BackgroundThread, PostThread
}
