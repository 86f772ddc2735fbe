/*
 * Serializable record of a url plus w and h, both 0 by default.
 */
package com.torsalix.publicfamily.circle

import java.io.Serializable

class PhotoInfo : Serializable {
    var url: String? = null
    var w = 0
    var h = 0
}
