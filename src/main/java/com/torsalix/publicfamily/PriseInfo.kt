/*
 * A serializable item holding an icon, a title, a guid and a score, plus two integer flags.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class PriseInfo : Serializable {
    var icon: String? = null
    var title: String? = null
    var guid: String? = null
    var isprise: Int=0
    var ispraise: Int=0
    var score: Int=0
}
