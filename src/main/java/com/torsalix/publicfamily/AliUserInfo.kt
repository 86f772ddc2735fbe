/*
 * Holds one user's profile fields plus a code and message, all as mutable strings, and is
 * Serializable through Java serialization.
 */
package com.torsalix.publicfamily

import java.io.Serializable

data class AliUserInfo(var code: String,
                       var msg: String,var avatar:String,var city:String,
                        var gender: String,
                       var nick_name :String ,

                       var user_id :String,
                        var user_type : String, var user_status : String,

) : Serializable {

}
