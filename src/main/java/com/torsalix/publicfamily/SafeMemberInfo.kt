/*
 * A serializable member record linking a name, relation and image to a student guid.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class SafeMemberInfo(var img: String?, var relation: String?, var stuguid: String?, var guid: String?, var name: String?) : Serializable {
}
