// Stands in for the Xiaomi push SDK's PushMessageReceiver (callbacks under their obfuscated names). It takes the
// MiPushMessage or MiPushCommandMessage in the intent's "mipush_payload" extra:
//  action com.xiaomi.mipush.RECEIVE_MESSAGE: a command result goes to a() (onCommandResult) and, for "register",
//  b() (onReceiveRegisterResult); a message goes to e() (onReceiveMessage) and a() (onReceivePassThroughMessage).
//  action com.xiaomi.mipush.MESSAGE_ARRIVED: the message goes to c() (onNotificationMessageArrived).
@file:Suppress("DEPRECATION")

package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val payload = intent.getSerializableExtra(PAYLOAD)) {
            is MiPushCommandMessage -> {
                a(context, payload)
                if (payload.command == "register") b(context, payload)
            }
            is MiPushMessage -> if (intent.action == MESSAGE_ARRIVED) c(context, payload) else {
                e(context, payload)
                a(context, payload)
            }
        }
    }

    /** onReceivePassThroughMessage */
    open fun a(context: Context?, message: MiPushMessage?) {}

    /** onNotificationMessageClicked */
    open fun b(context: Context?, message: MiPushMessage?) {}

    /** onNotificationMessageArrived */
    open fun c(context: Context?, message: MiPushMessage?) {}

    /** onReceiveMessage */
    open fun e(context: Context?, message: MiPushMessage?) {}

    /** onCommandResult */
    open fun a(context: Context?, command: MiPushCommandMessage?) {}

    /** onReceiveRegisterResult */
    open fun b(context: Context?, command: MiPushCommandMessage?) {}

    internal companion object {
        const val RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
        const val MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
        const val PAYLOAD = "mipush_payload"
    }
}
