/*
 * Holds a token string together with two Long values, expare and updateTime, as serializable data.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class TokenInfo(
    var token:String,
    var expare: Long,
    var updateTime: Long
) : Serializable
