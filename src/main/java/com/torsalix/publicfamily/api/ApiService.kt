package com.torsalix.publicfamily.api

import com.torsalix.publicfamily.AliUserInfoJSON
import com.torsalix.publicfamily.BaseObjResult
import com.torsalix.publicfamily.ClassMessage
import com.torsalix.publicfamily.ClassPhoto
import com.torsalix.publicfamily.EvaCountResult
import com.torsalix.publicfamily.IndexMsgInfo
import com.torsalix.publicfamily.LeaveInfo
import com.torsalix.publicfamily.LeaveInfoJson
import com.torsalix.publicfamily.MenuInfo
import com.torsalix.publicfamily.SafeMemberInfo
import com.torsalix.publicfamily.SchoolNews
import com.torsalix.publicfamily.Student
import com.torsalix.publicfamily.TokenInfo
import com.torsalix.publicfamily.UploadResponse
import com.torsalix.publicfamily.Version
import com.torsalix.publicfamily.circle.CircleInfo
import com.torsalix.publicfamily.circle.CircleReplyInfo
import com.quanelia.klib.retrofit.RestExcuter
import java.io.File

/**
 * Every method returns a RestExcuter typed with the expected response body; most bodies are
 * wrapped in BaseObjResult, a few are not.
 */
interface ApiService {

    // 获取最新校园新闻
    fun getSchoolNews(orgCode: String, param: String, limit: Int): RestExcuter<BaseObjResult<List<SchoolNews>>>

    // 获取班级照片
    @Deprecated("2018-5-8日新版本弃用")
    fun getClassPhotos(orgCode: String, param: String): RestExcuter<BaseObjResult<List<ClassPhoto>>>

    // 宝贝圈列表
    fun getCircles(orgCode: String?, classCode: String, param: String, memberType: String): RestExcuter<BaseObjResult<List<CircleInfo>>>

    // 首页订阅列表
    fun getClassMessages(classCode: String, param: String?, memberType: String?, keyword: String?, limit: Int): RestExcuter<IndexMsgInfo<List<ClassMessage>, List<ClassMessage>>>

    // 根据code请求token
    fun requestToken(code: String): RestExcuter<TokenInfo>

    // 通过token获取最新的用户信息
    fun getAliUserInfo(token: String): RestExcuter<AliUserInfoJSON>

    // 查找已经绑定的学生 爸爸 妈妈信息
    fun checkBinding(param: String, classCode: String): RestExcuter<BaseObjResult<String>>

    // 绑定学生 爸爸 妈妈账号
    fun bindAccount(param: String, classCode: String, open_id: String): RestExcuter<BaseObjResult<String>>

    /**
     * Returns a bare list, not BaseObjResult; menuType may be null.
     */
    fun getMenus(menuType: String?): RestExcuter<List<MenuInfo>>

    fun deleteMessage(id: String): RestExcuter<BaseObjResult<String>>

    fun markRead(id: String): RestExcuter<BaseObjResult<String>>

    fun submitLeave(info: LeaveInfo): RestExcuter<BaseObjResult<String>>

    // 获取请假信息
    fun getLeaveInfo(): RestExcuter<LeaveInfoJson>

    // 上传图片(多张)
    fun uploadImages(files: List<File>?): RestExcuter<UploadResponse>

    // 上传文件(单个)
    fun uploadFile(file: File, param: String?, code: String?, param1: String?, Id: String?): RestExcuter<BaseObjResult<String>>

    // 创建一条圈子
    fun publishCircle(info: CircleInfo, orgCode: String, param: String, content: String): RestExcuter<BaseObjResult<String>>

    // 取消请假
    fun cancelLeave(leaveId: String): RestExcuter<BaseObjResult<String>>

    // 获取请假明细2
    fun getLeaveList2(param: String): RestExcuter<List<LeaveInfo>>


    // 获得某个圈子的评论列表
    fun getCircleReplies(orgCode: String): RestExcuter<List<CircleReplyInfo>>

    // 获得某个班级的学生列表
    fun getClassStudents(orgCode: String): RestExcuter<BaseObjResult<List<Student>>>

    // 点赞
    fun likeCircle(orgCode: String): RestExcuter<BaseObjResult<String>>

    // 注册推送设备
    fun registerDevice(orgCode: String, param: String): RestExcuter<BaseObjResult<String>>

    // 安心卡
    fun getSafeMembers(id: String): RestExcuter<BaseObjResult<List<SafeMemberInfo>>>

    // 获取版本信息
    fun getVersion(): RestExcuter<BaseObjResult<Version>>

    /**
     * All ten parameters are Strings, so swapped arguments still compile; callers must keep this
     * exact order.
     */
    fun createSchoolActivity(code: String, param: String, title: String, address: String, sponsor: String,
                             contact: String, tel: String, startTime: String, endTime: String, content: String): RestExcuter<BaseObjResult<String>>

    /**
     * Same positional rule: seven String parameters, order matters because the compiler cannot
     * catch swaps.
     */
    fun createClassNotice(code: String, param: String, info: String, content: String,
                          voice: String, tel: String,
                          sendTime: String): RestExcuter<BaseObjResult<String>>

    /**
     * Seven String parameters with generic names; argument order is the only thing that
     * distinguishes them.
     */
    fun updateClassInfo(code: String, param: String, param1: String,
                        content: String, param2: String,
                        param3: String, type: String): RestExcuter<BaseObjResult<String>>

    /**
     * Both code and code1 and three param slots are Strings; pass them in declared order.
     */
    fun updateLeaveRecord(code: String, param: String,
                          param1: String, code1: String,
                          param2: String, type: String): RestExcuter<BaseObjResult<String>>

    /**
     * Only param1 to param3 accept null; code, param and type must be non-null.
     */
    fun submitContent(code: String, param: String,
                      param1: String?, param2: String?,
                      param3: String?, type: String): RestExcuter<BaseObjResult<String>>

    fun submitRecord(code: String, param: String, param1: String,
                     param2: String, content: String): RestExcuter<BaseObjResult<String>>

    //修改学生信息(修改宝贝)
    fun modifyStudentInfo(code: String, param: String,
                          reason: String, product: String): RestExcuter<BaseObjResult<String>>

    //注销
    fun signOut(id: String): RestExcuter<BaseObjResult<String>>


    /**
     * Takes both orgCode and classCode, unlike getClassStudents, which takes only orgCode.
     */
    fun getStudentsByClass(orgCode: String, classCode: String): RestExcuter<BaseObjResult<List<Student>>>

    /**
     * Unlike getSchoolNews, the third argument here is an Int, not a String.
     */
    fun getSchoolNewsPage(name: String, orgCode: String, param: Int): RestExcuter<BaseObjResult<List<SchoolNews>>>

    /**
     * Returns EvaCountResult directly rather than inside BaseObjResult.
     */
    fun getEvaluationCount(code: String, param: String, param1: String): RestExcuter<EvaCountResult>

    fun deleteReply(code: String, param: String,
                    id: String, replyId: String): RestExcuter<BaseObjResult<String>>

    /**
     * The flag is a Boolean, not a String, and precedes param.
     */
    fun setNotifyEnabled( enable:Boolean, param:String):RestExcuter<BaseObjResult<String>>

    fun changePassword(param: String ,  password: String):RestExcuter<BaseObjResult<String>>

}
