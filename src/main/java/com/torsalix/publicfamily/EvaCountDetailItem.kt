/*
 * Mutable Serializable record of one evaluation entry for a student.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class EvaCountDetailItem : Serializable {
    /**
     * score, addtime and both Int flags default to 0, and every other field starts as null.
     */
    var score: Int = 0
    var icon: String? = null
    var guid: String? = null
    var stuguid: String? = null
    var stuname: String? = null
    var itemname: String? = null
    var adduser: String? = null
    var addtime: Long = 0
    var addusername: String? = null
    var classid: String? = null
    var isallclass: Int = 0
    var isprise: Int = 0
}
