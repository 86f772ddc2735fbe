package com.torsalix.publicfamily

import java.io.Serializable

// 微信用户信息
data class WXUserInfo(var openid: String,
                      var nickname: String,
                      var sex: String,
                      var city: String,
                      var headimgurl: String,
                      var unionid: String) : Serializable
