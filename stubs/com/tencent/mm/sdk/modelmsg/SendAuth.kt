// Stands in for the old WeChat SDK's SendAuth: the sign-in request and the response carrying the auth code.
package com.tencent.mm.sdk.modelmsg

import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp

class SendAuth {
    class Req : BaseReq() {
        var scope: String? = null
    }

    class Resp : BaseResp() {
        var code: String = ""
    }
}
