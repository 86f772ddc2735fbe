/*
 * Generic result with success flag, message, typed data, counts and guid, passed as a ZEventPara.
 */
package com.torsalix.publicfamily

import com.quanelia.klib.event.ZEventPara

data class BaseObjResult<T>(var success: Boolean, var msg: String,var data:T,var recordsTotal :Int,var guid :String,var cnt :Int) : ZEventPara {
}
