// Stands in for the QQ SDK's Tencent entry point: the app only creates and keeps an instance.
package com.tencent.tauth

import android.content.Context

class Tencent private constructor() {
    companion object {
        @JvmStatic
        fun createInstance(appId: String?, context: Context?) = Tencent()
    }
}
