/*
 * Walks the app's screens from SplashActivity, ten at most, and saves a 480×800 screenshot of
 * each. For every screen it idles the main looper until that screen starts another activity. It
 * then builds that activity from the captured intent, and it stops early if none comes.
 */
package com.torsalix.publicfamily

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.torsalix.publicfamily.ui.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): the host's part only. Starts the app's
 * launcher screen, follows each screen the app itself opens, prints it and saves a PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        for (step in 1..10) {
            println("screen $step: ${screen.javaClass.simpleName}")
            shoot(screen, "$step-${screen.javaClass.simpleName}")
            // The 8 s limit is wall-clock time, while each idleFor moves the looper's clock on by
            // 200 ms.
            val end = System.currentTimeMillis() + 8_000
            var next = shadowOf(screen).nextStartedActivity
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
                next = shadowOf(screen).nextStartedActivity
            }
            if (next == null) return println("stays on ${screen.javaClass.simpleName}")
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }

    private fun shoot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // Measures and lays out at a fixed 480×800 px before drawing, so the view has a size to
        // draw at.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
