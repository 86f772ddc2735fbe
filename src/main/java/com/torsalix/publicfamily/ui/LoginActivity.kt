package com.torsalix.publicfamily.ui

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.urlEncode
import com.tencent.mm.sdk.modelmsg.SendAuth
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import rx.functions.Action1

/**
 * WeChat login. The button asks WeChat for an auth code; wxapi.WXEntryActivity turns it into the
 * stored profile (unionid, headurl, nickname, sex, source) and finishes, so this screen checks the
 * profile again each time it comes back, and registers it like SplashActivity does.
 */
class LoginActivity : BaseActivity(), AppDataSource {

    override fun initialize(savedInstanceState: Bundle?) {
        verticalLayout {
            backgroundColor = Color.WHITE
            gravity = Gravity.CENTER
            imageView(R.mipmap.ic_launcher).lparams(dip(80), dip(80))
            button("微信登录") {
                onClick {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    (application as MyApp).requireWxApi().sendReq(req)
                }
            }.lparams(dip(200)) {
                topMargin = dip(40)
            }
        }
    }

    override fun afterCreate() {
        applyDefaultStatusBar(true)
    }

    override fun onResume() {
        super.onResume()
        // The same logged-in test as SplashActivity: a unionid longer than 10 characters.
        if (!TextUtils.isEmpty(unionid) && unionid.length > 10) {
            api.login(unionid, headurl, nickname.urlEncode(), sex, source)
                    .post(Action1<BaseObjResult<String>> {
                        if (it.success) {
                            startActivity<MainActivity>()
                            finish()
                        } else {
                            toast(it.msg)
                        }
                    })
                    .excute()
        }
    }
}
