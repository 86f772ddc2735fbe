/*
 * Serializable reason entry whose four fields, sort included, are nullable strings.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class LeaveReasonInfo : Serializable {
    var guid: String? = null
    var name: String? = null
    var rootid: String? = null
    var sort: String? = null
}
