/*
 * Groups two LeaveReasonInfo lists, symptom and illness, either of which may be null.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class LeaveInfoJson : Serializable {
    var symptom: List<LeaveReasonInfo>? = null
    var illness: List<LeaveReasonInfo>? = null
}
