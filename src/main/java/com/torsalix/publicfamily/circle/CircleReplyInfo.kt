/*
 * Holds one reply as a Serializable record of text, time, ids, names and picture, each a nullable
 * String defaulting to null.
 */
package com.torsalix.publicfamily.circle

import java.io.Serializable

class CircleReplyInfo : Serializable {
    var msgContent: String? = null
    var addtime: String? = null
    var guid: String? = null
    var addname: String? = null
    var commentid: String? = null
    var comment: String? = null
    var userid: String? = null
    var headpic: String? = null
    var c_c_guid: String? = null
    var replayname: String? = null
}
