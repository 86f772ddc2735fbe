/*
 * Generic result carrying a payload T and a nullable top item G, usable as a ZEventPara.
 */
package com.torsalix.publicfamily

import com.quanelia.klib.event.ZEventPara

data class IndexMsgInfo<T,G>(var success: Boolean,var msg:String, var data: T,var recordsTotal:Int,var guid:String,var cnt:Int,var topinfo:G?) : ZEventPara
