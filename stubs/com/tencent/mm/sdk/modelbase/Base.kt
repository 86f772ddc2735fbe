// Stands in for the old WeChat SDK's BaseReq and BaseResp (com.tencent.mm.sdk.modelbase).
package com.tencent.mm.sdk.modelbase

abstract class BaseReq

abstract class BaseResp {
    var errCode: Int = 0
}
