/*
 * Serializable menu entry with app name, logo and url, each null by default.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class MenuInfo : Serializable {
    var appname: String? = null
    var logo: String? = null
    var url: String? = null
}
