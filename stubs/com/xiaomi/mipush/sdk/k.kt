// Stands in for the Xiaomi push SDK's MiPushClient.clearNotification (obfuscated as k.m): clears the app's
// notifications.
package com.xiaomi.mipush.sdk

import android.app.NotificationManager
import android.content.Context

object k {
    @JvmStatic
    fun m(context: Context?) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }
}
