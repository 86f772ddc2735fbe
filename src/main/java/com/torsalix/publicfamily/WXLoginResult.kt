/*
 * Holds the access_token and openid pair as one Serializable data class.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class WXLoginResult(
    var access_token: String,
    var openid: String
) : Serializable
