/*
 * Pairs an AliUserInfo response with a sign string; both are Serializable.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class AliUserInfoJSON(
                           var alipay_user_info_share_response: AliUserInfo,
                           var sign :String) : Serializable {

}
