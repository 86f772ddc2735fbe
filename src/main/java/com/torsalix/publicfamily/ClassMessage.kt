/*
 * Mutable Serializable holder for one class message. Text fields start as empty strings, while
 * media, count and flag fields start as null, so readers must check them.
 */
package com.torsalix.publicfamily

import java.io.Serializable

class ClassMessage : Serializable {
    var guid: String = ""
    var teachpic: String = ""
    var notice: String = ""
    var title: String = ""
    var type: String = ""
    var picsmall: String = ""
    var pic: String = ""
    var video: String? = null
    var voice: String? = null
    var volicelen: String? = null
    var addtime: String = ""
    var addusername: String = ""
    /**
     * The read and total counts have no default value and stay null until assigned.
     */
    var readcnt: Int? = null
    var totalcnt: Int? = null
    var selkey: String = ""
    var isparent: Int? = null
    var url: String? = null
    var istop: Boolean? = null
    var adduser: String = ""
    var videoimg: String? = null//视频图片url
    var videosmallimg: String? = null//视频小图url
}
