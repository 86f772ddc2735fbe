package com.torsalix.publicfamily.circle

import java.io.Serializable

/**
 * One like. id is the liker's user id, the same value as user's guid.
 */
class FavortItem : Serializable {
    var id: String? = null
    var user: UserInfo? = null
}
