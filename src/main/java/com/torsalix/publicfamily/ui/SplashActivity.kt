/*
 * Shows a splash background, requests four runtime permissions and, on API 26+, registers a
 * low-importance notification channel. Control moves on only through the PermissionCallback
 * methods: on grant it registers push in the main process and calls checkLogin, while on denial it
 * only shows a toast. checkLogin either sends the stored AppDataSource profile to api.login,
 * routing the result to SuccessCallback or ErrorCallback, or resets the profile. Each of those
 * routes ends with a delayed start of MainActivity or LoginActivity followed by finish.
 */
package com.torsalix.publicfamily.ui

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.util.permission.PermissionCallback
import com.torsalix.publicfamily.util.permission.PermissionHelper
import com.quanelia.klib.extension.uiThread
import com.xiaomi.mipush.sdk.MiPushClient

import org.jetbrains.anko.act
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout

import rx.functions.Action1

class SplashActivity : BaseActivity(), PermissionCallback, AppDataSource {

    /**
     * Created lazily on first use in initialize, with this Activity serving as both the host and
     * the callback.
     */
    val permissionHelper by lazy { PermissionHelper(this, this) }

    override fun initialize(savedInstanceState: Bundle?) {

        verticalLayout {

            backgroundResource = R.mipmap.splash
        }

        applyDefaultStatusBar(true)

        permissionHelper.requestPermissions()

        //向NotificationManager注册NotificationChannel
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any code posting notifications must use this same channel id; IMPORTANCE_LOW shows
            // notifications without sound.
            val channel = NotificationChannel("school_inch_push_channel_01", "校园推送", NotificationManager.IMPORTANCE_LOW)
            // 设置channel的属性
            channel.description = "消息提醒及其他重要提醒"
            notificationManager.createNotificationChannel(channel)
        }

    }

    fun checkLogin() {

        // A stored id counts as logged in only if it is longer than 10 characters, so an
        // 8-character unionid falls to the reset branch.
        if (!TextUtils.isEmpty(unionid) && unionid.length > 10) {

            //检查记录
            api.login(unionid, headurl, nickname, sex, source)
                    .post(SuccessCallback())
                    .error(ErrorCallback())
                    .excute()


        } else {
            // Resetting every profile field means that a short id leaves no partial profile behind
            // for LoginActivity.
            unionid = ""
            headurl = ""
            nickname = ""
            sex = "0"
            source = ""
            checkStudent = ""

            // The 2000 ms delay keeps the splash image visible before navigating.
            uiThread(2000) {
                act.startActivity<LoginActivity>()
                finish()
            }

        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Results that PermissionHelper does not claim are passed on to the default handling.
        if (!permissionHelper.handleResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    override fun getPermissionRequestCode(): Int {

        // The request code is handed to PermissionHelper so that it can recognise its own result.
        return 10000

    }

    override fun getPermissions(): Array<String> {

        return arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.CAMERA)

    }

    override fun onPermissionGranted() {

        //注册小米推送
        if (isMainProcess())
            // Registration is skipped when this process is not the package's main process.
            MiPushClient.registerPush(this@SplashActivity, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY")

        checkLogin()

    }

    override fun onPermissionDenied() {

        toast("请开启文件读/写权限")

    }

    /**
     * Finds the running process that has this pid and checks whether its name equals the package
     * name; a process named like "pkg:push" gives false.
     */
    private fun isMainProcess(): Boolean {

        val am: ActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processInfos: List<ActivityManager.RunningAppProcessInfo> = am.getRunningAppProcesses()

        val mainProcessName: String = this.packageName

        val myPid: Int = android.os.Process.myPid()

        for (info: ActivityManager.RunningAppProcessInfo in processInfos)
            if (info.pid == myPid && mainProcessName == info.processName)
                return true

        return false

    }

    /**
     * Left empty because initialize already applies the status bar.
     */
    override fun afterCreate() {}

    /**
     * Shows the splash for 2 seconds and then opens MainActivity when the login result reports
     * success.
     */
    inner class SuccessCallback : Action1<BaseObjResult<String>> {

        override fun call(obj: BaseObjResult<String>) {

            // A refused record leads to login, like a request error.
            if (obj.success) {
                this@SplashActivity.uiThread(2000) {
                    act.startActivity<MainActivity>()
                    finish()
                }

            } else {
                // Wrapping the message in an exception sends refusals through the same delayed
                // route to login.
                ErrorCallback().call(IllegalStateException(obj.msg))
            }

        }
    }

    /**
     * Any request failure opens LoginActivity after the same 2-second delay, without showing the
     * error.
     */
    inner class ErrorCallback : Action1<Throwable> {

        override fun call(t: Throwable) {

            this@SplashActivity.uiThread(2000) {
                act.startActivity<LoginActivity>()
                finish()
            }

        }
    }


}
