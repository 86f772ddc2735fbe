/*
 * Turns Xiaomi push events into app actions. A notification with type "1" either opens the
 * video-call screen or, when cmd is "cancel", broadcasts a close intent; both paths then clear the
 * SDK's notifications. Command results from the SDK fill in-memory fields with the registration
 * id, alias, account, topic and accept-time window. A successful registration result is also
 * written to mipushtoken in shared preferences. The companion keyguardLock is the one state shared
 * outside this class: it is set here and left for the call screen.
 */
package com.torsalix.publicfamily.receiver

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import android.util.Log
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.CallInfo
import com.torsalix.publicfamily.ui.VideoChatViewActivity
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.presenter.StringPreDelegate
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.text.SimpleDateFormat
import java.util.Date

class MIMessageReceiver() : PushMessageReceiver() {
    companion object {
        /** The lock that the last call disabled, until its call screen closes. */
        @Suppress("DEPRECATION")
        var keyguardLock: KeyguardManager.KeyguardLock? = null
    }

    /**
     * These fields live only in memory on this instance; mipushtoken is the only value written to
     * preferences.
     */
    private var regId: String? = null
    private var topic: String? = null
    private var alias: String? = null
    private var account: String? = null
    private var acceptStartTime: String? = null
    private var acceptEndTime: String? = null
    val preferences: SharedPreferences =
        kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * BaseActivity declares a delegate with the same name over the same preferences file.
     */
    var mipushtoken by StringPreDelegate(preferences, "")

    /**
     * Pass-through messages are only logged; calls arrive through onNotificationMessageArrived
     * instead.
     */
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        Log.e("PassThrough", "PassThrough")
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        Log.e("ggg", "onNotificationMessageArrived")
        handleNotification(context,message)
    }

    fun handleNotification(context: Context?, message: MiPushMessage?) {
        // Every extra is read from the message's extra map, so a missing key, or a null message,
        // gives null; a null type falls to the empty else branch.
        val type = message?.extra?.get("type")
        val name = message?.extra?.get("name")
        val schoolid = message?.extra?.get("schoolid")
        val pic = message?.extra?.get("pic")
        val sn = message?.extra?.get("sn")
        val roomid = message?.extra?.get("roomid")
        val cmd = message?.extra?.get("cmd")
        when (type) {
            "0" -> {
            }
            "1" -> {
                // Any cmd other than "cancel", including a missing one, starts a call.
                if ("cancel" != cmd) {
                    val info = CallInfo()
                    info.name = name
                    info.schoolid = schoolid
                    info.pic = pic
                    info.sn = sn
                    info.roomid = roomid
                    // context must be non-null on this path, because the !! throws otherwise.
                    val manager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (!manager.isScreenOn) {
                        @Suppress("DEPRECATION")
                        val wakeLock = manager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright")
                        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is
                        // released at once, so it does not hold the screen on afterwards.
                        wakeLock.acquire()
                        wakeLock.release()
                    }
                    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    @Suppress("DEPRECATION")
                    val keyguardLock = keyguardManager.newKeyguardLock("")
                    // Lets the call screen appear without the user unlocking first; the call screen
                    // enables it again when it closes.
                    keyguardLock.disableKeyguard()
                    // This is stored in the companion so that the call screen can reach the same
                    // lock later.
                    MIMessageReceiver.keyguardLock = keyguardLock
                    val i = Intent(context, VideoChatViewActivity::class.java)
                    i.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    // Setting the component replaces the class given to the Intent constructor, so
                    // the activity started is VideoChatPreActivity.
                    val cn = ComponentName("com.torsalix.publicfamily",
                            "com.torsalix.publicfamily.ui.VideoChatPreActivity");
                    i.component = cn
                    i.putExtra("info", info)
                    context.startActivity(i)
                } else {
                    // 取消通知
                    context?.sendBroadcast(Intent("com.torsalix.publicfamily.videochat.close"))

                }

                // This runs after both the start and the cancel branch.
                MiPushClient.clearNotification(context)

            }
            else -> {
            }
        }
    }


    override fun onReceiveMessage(context: Context?, message: MiPushMessage?) {
        super.onReceiveMessage(context, message)

        Log.e("ggg", "onReceiveMessage")

    }

    /**
     * A null command throws; otherwise the command name picks which field gets the first argument.
     */
    override fun onCommandResult(context: Context?, command: MiPushCommandMessage?) {
        if (command == null) {
            throw  NullPointerException()
        }
        val arguments = command.commandArguments
        // The size checks keep short argument lists from throwing. For example, a list of one
        // gives cmdArg1 and leaves cmdArg2 null.
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
        when {
            "register" == command.command -> {
                // Only a result code of 0 updates a field; any other code leaves the previous
                // value.
                if (command.resultCode == 0L) {
                    regId = cmdArg1
                }
            }
            "set-alias" == command.command -> {
                if (command.resultCode == 0L) {
                    alias = cmdArg1
                }
            }
            "unset-alias" == command.command -> {
                if (command.resultCode == 0L) {
                    // The unset commands store their argument in the same field as set, so alias,
                    // account and topic hold whatever argument was last confirmed.
                    alias = cmdArg1
                }
            }
            "set-account" == command.command -> {
                if (command.resultCode == 0L) {
                    account = cmdArg1
                }
            }
            "unset-account" == command.command -> {
                if (command.resultCode == 0L) {
                    account = cmdArg1
                }
            }
            "subscribe-topic" == command.command -> {
                if (command.resultCode == 0L) {
                    topic = cmdArg1
                }
            }
            "unsubscibe-topic" == command.command -> {
                if (command.resultCode == 0L) {
                    topic = cmdArg1
                }
            }
            "accept-time" == command.command -> {
                if (command.resultCode == 0L) {
                    acceptStartTime = cmdArg1
                    acceptEndTime = cmdArg2
                }
            }
        }
        Log.e("mRegId", regId ?: "")
    }

    override fun onReceiveRegisterResult(context: Context?, command: MiPushCommandMessage?) {
        if (command == null) {
            throw  NullPointerException()
        }
        val cmd = command.command
        val arguments = command.commandArguments
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        if ("register" == cmd) {
            if (command.resultCode == 0L) {
                regId = cmdArg1
                Log.e("mRegId", regId)
                // 将regid 赋值给token
                mipushtoken = regId.toString()
            }
        }
    }

    /**
     * Formats the current time as month-day and 12-hour clock time with no AM/PM marker, so
     * 14:15:09 on 7 March gives 03-07 02:15:09.
     */
    @SuppressLint("SimpleDateFormat")
    private fun formatNow(): String {
        val format = SimpleDateFormat("MM-dd hh:mm:ss")
        return format.format(Date())
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
    }
}
