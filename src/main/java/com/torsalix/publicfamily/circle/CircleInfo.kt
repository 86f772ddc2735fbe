/*
 * Holds one circle entry as a Serializable record of nullable text, pictures, ids, comment and
 * like lists, plus an Int liked defaulting to 0.
 */
package com.torsalix.publicfamily.circle

import java.io.Serializable

class CircleInfo : Serializable {
    var addtime: String? = null
    var guid: String? = null
    var name: String? = null
    var pic: String? = null
    var msgContent: String? = null
    var liked: Int = 0
    var userid: String? = null
    var commentList: List<CommentCircleInfo>? = null
    var likeList: List<EvaStudentInfo>? = null
    var pics: String? = null
}
