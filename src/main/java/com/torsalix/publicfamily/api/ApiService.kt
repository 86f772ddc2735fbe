/*
 * Declares the app's server calls, one method per request. Each method returns a RestExcuter typed
 * with the response model, not the data itself. Most methods, 29 of 38, wrap their result in
 * BaseObjResult; the rest (getClassMessages, requestToken, aliLogin, getMenus, getLeaveDic,
 * uploadImages, getLeaveList, getCircleReplies and getEvaluationCount) return their own model
 * directly. Requests are keyed by unionid, userid, classid, schoolid or stuguid, passed as plain
 * Strings. Nullable parameters appear only where the type has a question mark, so every other
 * argument must be supplied.
 */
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

interface ApiService {

    // 获取最新校园新闻
    fun getSchoolNews(unionid: String, schoolId: String, pageNo: Int): RestExcuter<BaseObjResult<List<SchoolNews>>>

    // 获取班级照片
    @Deprecated("2018-5-8日新版本弃用")
    fun getClassPhotos(unionid: String, classid: String): RestExcuter<BaseObjResult<List<ClassPhoto>>>

    // 宝贝圈列表
    fun getCircles(stuguid: String?, userid: String, classid: String, pageno: String): RestExcuter<BaseObjResult<List<CircleInfo>>>

    // 首页订阅列表
    fun getClassMessages(unionid: String, classid: String?, schoolid: String?, name: String?, pageNo: Int): RestExcuter<IndexMsgInfo<List<ClassMessage>, List<ClassMessage>>>

    // 根据unionid请求token
    fun requestToken(unionid: String): RestExcuter<TokenInfo>

    // 阿里登录
    fun aliLogin(authCode: String): RestExcuter<AliUserInfoJSON>

    // 已读消息
    fun markMessageRead(selkey: String, unionid: String): RestExcuter<BaseObjResult<String>>

    // 上传推送token
    fun savePushToken(unionid: String, token: String, phoneType: String): RestExcuter<BaseObjResult<String>>

    /**
     * Returns a bare list, not BaseObjResult; schoolId may be null.
     */
    fun getMenus(schoolId: String?): RestExcuter<List<MenuInfo>>

    /**
     * The result is a String inside BaseObjResult, so a caller that needs a number must parse it.
     * It takes the same userid as getCircleReplies and clearCircleMessages.
     */
    fun getCircleMessageCount(userid: String): RestExcuter<BaseObjResult<String>>

    /**
     * Only the circle's id is sent, with no userid, unlike addLike and deleteLike.
     */
    fun deleteCircle(id: String): RestExcuter<BaseObjResult<String>>

    /**
     * Sends the whole LeaveInfo object. getLeaveList returns the same model as a bare list, and
     * cancelLeave takes only a leave id string.
     */
    fun submitLeave(leave: LeaveInfo): RestExcuter<BaseObjResult<String>>

    // 获取请假类型和事由
    fun getLeaveDic(): RestExcuter<LeaveInfoJson>

    // 上传图片(多张)
    fun uploadImages(files: List<File>?): RestExcuter<UploadResponse>

    // 上传孩子照片(单张)
    fun uploadFaceImage(file: File, name: String?, guid: String?, schoolid: String?, classid: String?): RestExcuter<BaseObjResult<String>>

    // 创建一条圈子
    fun publishCircle(info: CircleInfo, schoolid: String, classid: String, userid: String): RestExcuter<BaseObjResult<String>>

    // 取消请假
    fun cancelLeave(leaveId: String): RestExcuter<BaseObjResult<String>>

    // 获取请假记录
    fun getLeaveList(unionid: String): RestExcuter<List<LeaveInfo>>


    // 获得班级圈的评论列表
    fun getCircleReplies(userid: String): RestExcuter<List<CircleReplyInfo>>

    // 获得家长绑定的学生列表
    fun getBoundStudents(unionid: String): RestExcuter<BaseObjResult<List<Student>>>

    // 删除班级圈消息记录
    fun clearCircleMessages(userid: String): RestExcuter<BaseObjResult<String>>

    // 结束视频
    fun stopVideoCall(schoolid: String, sn: String): RestExcuter<BaseObjResult<String>>

    // 安心卡
    fun getSafeMembers(stuguid: String): RestExcuter<BaseObjResult<List<SafeMemberInfo>>>

    // 获取版本信息
    fun getVersion(): RestExcuter<BaseObjResult<Version>>

    /**
     * All ten parameters are non-null Strings, voicelen included, so each must be given as text in
     * declared order. Swapping any two still compiles.
     */
    fun sendMessageToChild(type: String, msg: String, url: String, voicelen: String, addUser: String,
                           addUserName: String, classid: String, schoolid: String, stuguid: String, stuname: String): RestExcuter<BaseObjResult<String>>

    /**
     * All seven parameters are non-null Strings, ending with phone. The result is
     * BaseObjResult<String>, so it carries no Student list the way getBoundStudents and
     * getClassByInviteCode do.
     */
    fun bindStudent(unionid: String, name: String, classid: String, gradeid: String,
                    schoolid: String, relationname: String,
                    phone: String): RestExcuter<BaseObjResult<String>>

    /**
     * Seven String parameters; argument order is the only thing that distinguishes them.
     */
    fun addComment(comment: String, headpic: String, name: String,
                   userid: String, pguid: String,
                   replayname: String, replayid: String): RestExcuter<BaseObjResult<String>>

    /**
     * Six String parameters; pass them in declared order.
     */
    fun bindGuardian(guid: String, stuguid: String,
                     name: String, relation: String,
                     img: String, schoolid: String): RestExcuter<BaseObjResult<String>>

    /**
     * Only stuguid, classid and schoolid accept null; id, type and unionid must be non-null.
     */
    fun cancelMessage(id: String, type: String,
                      stuguid: String?, classid: String?,
                      schoolid: String?, unionid: String): RestExcuter<BaseObjResult<String>>

    /**
     * Five non-null Strings in declared order. It returns BaseObjResult<String>, while
     * requestToken, keyed by the same unionid, returns TokenInfo without the wrapper.
     */
    fun login(unionid: String, imgUrl: String, nickname: String,
              sex: String, source: String): RestExcuter<BaseObjResult<String>>

    // 班级圈取消点赞
    fun deleteLike(userid: String, headpic: String,
                   name: String, guid: String): RestExcuter<BaseObjResult<String>>

    // 解绑监护人
    fun unbindGuardian(guid: String): RestExcuter<BaseObjResult<String>>


    /**
     * Takes an invite code besides the unionid, unlike getBoundStudents, which takes only the unionid.
     */
    fun getClassByInviteCode(unionid: String, inviteCode: String): RestExcuter<BaseObjResult<List<Student>>>

    /**
     * Same arguments as getSchoolNews, from getSafeList.json.
     */
    fun getSafeList(unionid: String, schoolId: String, pageNo: Int): RestExcuter<BaseObjResult<List<SchoolNews>>>

    /**
     * Returns EvaCountResult directly rather than inside BaseObjResult. queryFlag is sent as a
     * String like the two ids.
     */
    fun getEvaluationCount(classid: String, stuguid: String, queryFlag: String): RestExcuter<EvaCountResult>

    /**
     * Takes the same four arguments in the same order as deleteLike, so one set of values serves
     * both the like and the unlike call.
     */
    fun addLike(userid: String, headpic: String,
                name: String, guid: String): RestExcuter<BaseObjResult<String>>

    /**
     * true deletes a comment, false a reply to a comment.
     */
    fun deleteComment(topLevel: Boolean, id: String): RestExcuter<BaseObjResult<String>>

    /**
     * Needs both unionid and guid, whereas unbindGuardian sends only a guid.
     */
    fun unbindStudent(unionid: String, guid: String): RestExcuter<BaseObjResult<String>>

}
