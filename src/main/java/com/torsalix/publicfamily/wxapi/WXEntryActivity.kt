/*
 * Runs the WeChat sign-in callback: the SDK hands the incoming intent to this activity, and a
 * successful SendAuth response starts a two-step request chain. The authorization code is
 * exchanged for an access token and openid, which are then used to fetch the user profile. Each
 * step starts from inside the previous request's Retrofit callback. A failed call, a refused
 * response or a non-auth result finishes the activity without storing anything. The success path
 * writes the profile into shared preferences and then finishes.
 */
package com.torsalix.publicfamily.wxapi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.torsalix.publicfamily.AppConfig
import com.torsalix.publicfamily.MyApp
import com.torsalix.publicfamily.WXLoginResult
import com.torsalix.publicfamily.WXUserInfo
import com.torsalix.publicfamily.api3.WeChatApi
import com.quanelia.klib.extension.kApplication
import com.quanelia.klib.presenter.StringPreDelegate
import com.quanelia.klib.view.KActivity
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelmsg.SendAuth
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class WXEntryActivity: KActivity(), IWXAPIEventHandler {
    private var bundle: Bundle? = null
    /**
     * The five profile properties below delegate to StringPreDelegate over this preferences file,
     * with "" as their default.
     */
    val operator: SharedPreferences = kApplication.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)
    var unionid: String by StringPreDelegate(operator, "")
    var headurl: String by StringPreDelegate(operator, "")
    var nickname: String by StringPreDelegate(operator, "")
    var sex: String by StringPreDelegate(operator, "")
    var source: String by StringPreDelegate(operator, "")

    /**
     * Built once per activity instance; the Gson converter turns the JSON bodies into
     * WXLoginResult and WXUserInfo.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.wxApiBaseUrl)
        .client(OkHttpClient().newBuilder().connectTimeout(15L, TimeUnit.SECONDS).build())//连接超时 15s
        .addConverterFactory(GsonConverterFactory.create())                               //使用Gson格式化解析
        .build()
    /**
     * Lazy, so the Retrofit proxy is created on the first request.
     */
    val rest: WeChatApi by lazy { retrofit.create(WeChatApi::class.java) }

    /**
     * handleIntent dispatches the SDK payload in the launch intent to onReq or onResp on this
     * activity. If the application is not MyApp, a ClassCastException is thrown.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        println("wxapi-create")

        (application as? MyApp)?.run {
            requireWxApi().handleIntent(intent, this@WXEntryActivity)
        } ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
    }

    override fun afterCreate() {
    }

    /**
     * Handles a payload delivered to an activity instance that already exists, using the same
     * dispatch as initialize.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        println("wxapi-onNewIntent")

        (application as? MyApp)?.run {
            requireWxApi().handleIntent(intent, this@WXEntryActivity)
        } ?: throw ClassCastException("application not [ ${MyApp::class.simpleName} ]")
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(baseResp: BaseResp?) {
        // the auth result is read from the response handed over by the SDK
        bundle = intent.extras
        // Only a SendAuth response with errCode 0 carries a usable code. A null response, another
        // response type or any non-zero error code closes the activity.
        val resp = baseResp as? SendAuth.Resp
        if (resp != null && resp.errCode == 0) {
            val code = resp.code
            requestAccessToken(code)
        } else {
            finish()
        }
    }

    private fun requestAccessToken(code: String) {
        // The secret is masked in this log line, but the code is written in full.
        Log.e("gettoken", "${retrofit.baseUrl()}sns/oauth2/access_token?appid=${AppConfig.WX_APPID}&secret=***&code=$code&grant_type=authorization_code")
        // The call is asynchronous; the chain continues only inside these callbacks.
        rest.getWxAccessToken(AppConfig.WX_APPID, AppConfig.WX_SECRETID, code, "authorization_code").enqueue(object : Callback<WXLoginResult> {
            override fun onFailure(call: Call<WXLoginResult>?, t: Throwable?) {
                finish()
            }

            override fun onResponse(call: Call<WXLoginResult>?, response: Response<WXLoginResult>?) {
                println("response:${response?.body()?.toString()}")
                // a refused code (used or expired) brings an error body without a token
                if (response?.body()?.access_token == null) {
                    finish()
                    return
                }
                // Reached only when access_token is non-null, so the token and openid from the
                // same body go on to the profile request.
                requestUserInfo(
                    response?.body()?.access_token.toString(),
                    response?.body()?.openid.toString()
                )
            }

        })

    }

    private fun requestUserInfo(access_token: String,openid: String) {
        rest.getWxUserInfo(access_token,openid).enqueue(object : Callback<WXUserInfo> {
            override fun onFailure(call: Call<WXUserInfo>?, t: Throwable?) {
                finish()
            }

            override fun onResponse(call: Call<WXUserInfo>?, response: Response<WXUserInfo>?) {
                println(response?.body())
                // an error body (invalid or expired token) has no unionid: nothing is stored
                if (response?.body()?.unionid == null) {
                    finish()
                    return
                }
                // These writes happen only after unionid has been checked as present; source
                // records that the sign-in came from WeChat.
                unionid = response?.body()?.unionid.toString()
                headurl = response?.body()?.headimgurl.toString()
                sex = response?.body()?.sex.toString()
                nickname = response?.body()?.nickname.toString()
                source = "WECHAT"
                finish()
            }

        })

    }

}
