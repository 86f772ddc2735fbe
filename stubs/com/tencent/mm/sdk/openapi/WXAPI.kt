// Stands in for the old WeChat SDK's IWXAPI, IWXAPIEventHandler and WXAPIFactory. sendReq(SendAuth.Req) plays the
// WeChat app's part of sign-in: it opens the app's <package>.wxapi.WXEntryActivity with an auth code in the
// intent's extras; handleIntent reads them back into a SendAuth.Resp for the handler's onResp.
package com.tencent.mm.sdk.openapi

import android.content.Context
import android.content.Intent
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelmsg.SendAuth
import java.util.UUID

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq?)
    fun onResp(resp: BaseResp?)
}

interface IWXAPI {
    fun registerApp(appId: String?): Boolean
    fun sendReq(req: BaseReq?): Boolean
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean
}

object WXAPIFactory {
    private const val TYPE = "_wxapi_command_type"
    private const val ERR_CODE = "_wxapi_baseresp_errcode"
    private const val CODE = "_wxapi_sendauth_resp_token"
    private const val SEND_AUTH = 1

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = object : IWXAPI {
        override fun registerApp(appId: String?) = true

        override fun sendReq(req: BaseReq?): Boolean {
            if (req !is SendAuth.Req) return false
            val pkg = context.packageName
            context.startActivity(Intent().setClassName(pkg, "$pkg.wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TYPE, SEND_AUTH)
                .putExtra(ERR_CODE, 0)
                .putExtra(CODE, UUID.randomUUID().toString().replace("-", "")))
            return true
        }

        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
            if (intent == null || intent.getIntExtra(TYPE, 0) != SEND_AUTH) return false
            handler.onResp(SendAuth.Resp().apply {
                errCode = intent.getIntExtra(ERR_CODE, 0)
                code = intent.getStringExtra(CODE).orEmpty()
            })
            return true
        }
    }
}
