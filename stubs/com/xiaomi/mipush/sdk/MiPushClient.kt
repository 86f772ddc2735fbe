// Stands in for the Xiaomi push SDK's MiPushClient: registration gives a device token (a UUID kept in the app's
// "mipush" preferences) and hands it, as a "register" command result, to the app's PushMessageReceiver by a
// broadcast to the app's own package with action com.xiaomi.mipush.RECEIVE_MESSAGE. clearNotification clears the
// app's notifications.
package com.xiaomi.mipush.sdk

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.util.UUID

object MiPushClient {
    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE)
        val regId = prefs.getString("regId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("regId", it).apply() }
        val result = MiPushCommandMessage().apply {
            command = "register"
            commandArguments = arrayListOf(regId)
            resultCode = 0
        }
        context.sendBroadcast(Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(context.packageName)
            .putExtra(PushMessageReceiver.PAYLOAD, result))
    }

    @JvmStatic
    fun clearNotification(context: Context?) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
    }
}
