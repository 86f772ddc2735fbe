/*
 * Holds one student's profile as a Serializable data class, so it can be passed whole between
 * components; equals, hashCode and copy cover all sixteen constructor fields.
 */
package com.torsalix.publicfamily

import java.io.Serializable

/**
 * faceimg and the three Int flags have defaults and may be omitted; thirdid, thirduname and
 * stucode are nullable but must still be passed.
 */
data class Student(
    //姓名
    var name: String,
    //学校名称
    var schoolname: String,
    //年级名
    var gradename: String,
    //班级名
    var classname: String,
    //年级ID
    var gradeid: String,
    //班级ID
    var classid: String,
    //学校ID
    var schoolid: String,
    //用户ID
    var guid: String,
    //关系名
    var relationname: String,
    //人脸照片URL
    var faceimg: String? = "",
    var thirdid: String?,
    var thirduname: String?,
    var stucode: String?,
    var istend: Int? = 0,
    var isoperate: Int? = 0,
    var isFee: Int? = 0
): Serializable
