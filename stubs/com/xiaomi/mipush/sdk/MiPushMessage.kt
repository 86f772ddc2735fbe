// Stands in for the Xiaomi push SDK's message types: a push message with its extras, and a command result.
package com.xiaomi.mipush.sdk

import java.io.Serializable

open class MiPushMessage : Serializable {
    var extra: Map<String, String> = HashMap()
}

open class MiPushCommandMessage : Serializable {
    var command: String? = null
    var commandArguments: List<String>? = null
    var resultCode: Long = 0
}
