package com.torsalix.publicfamily.circle

import java.io.Serializable

/**
 * One like in CircleInfo.likeList: guid is the liker's user id.
 */
class EvaStudentInfo : Serializable {
    var guid: String? = null
    var name: String? = null
}
