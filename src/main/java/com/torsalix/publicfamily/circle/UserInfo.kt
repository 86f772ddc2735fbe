package com.torsalix.publicfamily.circle

import java.io.Serializable

/**
 * A poster, liker or commenter: guid is the user id. Getters give "" for an unset value, since
 * their results go straight into request parameters.
 */
class UserInfo : Serializable {
    private var guid: String? = null
    private var name: String? = null
    private var headUrl: String? = null

    fun getGuid(): String = guid ?: ""
    fun setGuid(guid: String?) { this.guid = guid }
    fun getName(): String = name ?: ""
    fun setName(name: String?) { this.name = name }
    fun getHeadUrl(): String = headUrl ?: ""
    fun setHeadUrl(headUrl: String?) { this.headUrl = headUrl }
}
