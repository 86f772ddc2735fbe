/*
 * Retrofit endpoints for WeChat OAuth: getWxAccessToken exchanges a login code for an access token
 * and open id, which getWxUserInfo then needs to fetch the profile; both return Call, so callers
 * execute or enqueue them.
 */
package com.torsalix.publicfamily.api3

import com.torsalix.publicfamily.WXLoginResult
import com.torsalix.publicfamily.WXUserInfo

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Paths are relative, resolved against the base URL of the Retrofit instance that creates this
 * interface.
 */
interface WeChatApi {
    /**获取微信用户信息
     *
     * @param accessToken
     * @param openId
     */
    @GET("sns/userinfo")
    fun getWxUserInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openId: String
    ): Call<WXUserInfo>

    /**获取微信accessToken
     *
     * @param appId
     * @param secret
     * @param code
     * @param grant_type
     */
    @GET("sns/oauth2/access_token")
    fun getWxAccessToken(
        @Query("appid") appId: String,
        @Query("secret") secret: String,
        @Query("code") code: String,
        @Query("grant_type") grant_type: String
    ): Call<WXLoginResult>
}
