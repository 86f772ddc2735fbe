package com.quanelia.klib.extension

import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import com.quanelia.klib.KApp
import com.quanelia.klib.ZSetting
import com.quanelia.klib.event.ZEventBus

/**
 * The running application; it does not depend on the receiver, so it works from any object,
 * including field initialisers run before an activity has its context.
 */
val Any.kApplication: KApp
    get() = KApp.instance

val Any.kAppSetting: ZSetting
    get() = KApp.setting

/** The app's one bus. */
val Any.eventBus: ZEventBus
    get() = ZEventBus.getInstance()

/** The application's display metrics (e.g. widthPixels 1080 at density 3). */
val Any.kDisplay: DisplayMetrics
    get() = kApplication.resources.displayMetrics

/** ratio of the screen width, in pixels. */
fun Any.kIntWidth(ratio: Float) = (kDisplay.widthPixels * ratio).toInt()

/** ratio of the screen height, in pixels. */
fun Any.kIntHeight(ratio: Float) = (kDisplay.heightPixels * ratio).toInt()

/** Runs block on the main thread after delayMillis milliseconds. */
fun Any.uiThread(delayMillis: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({ block() }, delayMillis)
}
