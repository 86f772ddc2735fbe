/*
 * Bundles score and record lists, both null by default, with isSuccess false.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class EvaCountResult : Serializable {
    var score: List<PriseInfo>? = null
    var record: List<EvaCountDetailItem>? = null
    var isSuccess: Boolean = false
}
