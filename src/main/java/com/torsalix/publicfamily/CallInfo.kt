/*
 * Holds call-related string fields, each nullable and null until assigned; Serializable.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class CallInfo : Serializable {

    var cmd: String? = null
    var pic: String? = null
    var roomid: String? = null
    var name: String? = null
    var schoolid: String? = null
    var sn: String? = null
}
