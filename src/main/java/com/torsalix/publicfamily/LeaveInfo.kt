/*
 * Mutable Serializable leave request for a student, whose times, text and ids start as null.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class LeaveInfo : Serializable {
    var starttime: String? = null
    var endtime: String? = null
    var addtime: Long? = 0
    var reason: String? = null
    var type: String? = null
    var stuguid: String? = null
    var stuname: String? = null
    var guid: String? = null
    var illname: String? = null
    var unionid: String? = null
    var relationname: String? = null
    var remark: String? = null
    /**
     * days defaults to 1 and pic to an empty string rather than null.
     */
    var days: Int? = 1
    var pic:String?=""
}
