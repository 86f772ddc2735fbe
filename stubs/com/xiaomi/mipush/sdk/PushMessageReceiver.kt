// Stands in for the Xiaomi push SDK's PushMessageReceiver. It takes the MiPushMessage or MiPushCommandMessage in
// the intent's "mipush_payload" extra:
//  action com.xiaomi.mipush.RECEIVE_MESSAGE: a command result goes to onCommandResult and, for "register",
//  onReceiveRegisterResult; a message goes to onReceiveMessage and onReceivePassThroughMessage.
//  action com.xiaomi.mipush.MESSAGE_ARRIVED: the message goes to onNotificationMessageArrived.
@file:Suppress("DEPRECATION")

package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val payload = intent.getSerializableExtra(PAYLOAD)) {
            is MiPushCommandMessage -> {
                onCommandResult(context, payload)
                if (payload.command == "register") onReceiveRegisterResult(context, payload)
            }
            is MiPushMessage -> if (intent.action == MESSAGE_ARRIVED) onNotificationMessageArrived(context, payload) else {
                onReceiveMessage(context, payload)
                onReceivePassThroughMessage(context, payload)
            }
        }
    }

    open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}

    open fun onReceiveMessage(context: Context?, message: MiPushMessage?) {}

    open fun onCommandResult(context: Context?, command: MiPushCommandMessage?) {}

    open fun onReceiveRegisterResult(context: Context?, command: MiPushCommandMessage?) {}

    internal companion object {
        const val RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
        const val MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
        const val PAYLOAD = "mipush_payload"
    }
}
