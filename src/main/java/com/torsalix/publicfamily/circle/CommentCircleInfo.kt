package com.torsalix.publicfamily.circle

import java.io.Serializable

/**
 * One comment in CircleInfo.commentList. replayid is "" unless the comment replies to someone.
 */
class CommentCircleInfo : Serializable {
    var guid: String? = null
    var comment: String? = null
    var userid: String? = null
    var name: String? = null
    var replayid: String = ""
    var replayname: String? = null
}
