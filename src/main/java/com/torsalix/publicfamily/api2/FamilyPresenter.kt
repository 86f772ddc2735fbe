/*
 * Implements ApiService by forwarding each call to the inherited restDao endpoints and wrapping
 * the result with RestExcuter.create. Most methods pass their arguments straight through. A few
 * reshape them first: nulls become "0" or empty strings, display names go through urlEncode, leave
 * and message fields are packed into string maps, and image files become multipart form bodies.
 * Page sizes are fixed here: pageSize (20) for class messages, and a literal 10 for school news
 * and safety lists. Nothing is stored between calls except the constant pageSize and whatever the
 * ZPresenter base holds.
 */
package com.torsalix.publicfamily.api2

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
import com.torsalix.publicfamily.api.ApiService
import com.torsalix.publicfamily.api3.ParentApi
import com.torsalix.publicfamily.circle.CircleInfo
import com.torsalix.publicfamily.circle.CircleReplyInfo
import com.torsalix.publicfamily.urlEncode
import com.quanelia.klib.presenter.ZPresenter
import com.quanelia.klib.retrofit.RestExcuter
import java.io.File
import kotlin.reflect.KClass
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The KClass is handed to the base constructor as a Java class, and the restDao used by every
 * method below is inherited from that base.
 */
class FamilyPresenter(restDao: KClass<ParentApi>) : ZPresenter<ParentApi>(restDao.java), ApiService {

    /**
     * Used only by getClassMessages; getSchoolNews and getSafeList send their own page size of 10.
     */
    val pageSize = 20

    /**
     * A null classid or schoolid is sent as "0", and a null name as an empty string, so the endpoint
     * always gets all six arguments.
     */
    override fun getClassMessages(unionid: String, classid: String?, schoolid: String?, name: String?, pageNo: Int): RestExcuter<IndexMsgInfo<List<ClassMessage>, List<ClassMessage>>> = RestExcuter.create(restDao?.getNotice(unionid, classid
            ?: "0", schoolid
            ?: "0", name ?: "", pageNo, pageSize))

    /**
     * The page size is the literal 10, not pageSize, so school news pages are half the size of
     * class message pages.
     */
    override fun getSchoolNews(unionid: String, schoolId: String, pageNo: Int): RestExcuter<BaseObjResult<List<SchoolNews>>> = RestExcuter.create(restDao?.requestSchoolNews(unionid, schoolId, pageNo, 10))

    override fun getClassPhotos(unionid: String, classid: String): RestExcuter<BaseObjResult<List<ClassPhoto>>> = RestExcuter.create(restDao?.getGalleryList(unionid, classid))

    override fun login(unionid: String, imgUrl: String, nickname: String, sex: String, source: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.login(unionid, imgUrl, nickname, sex, source))

    override fun bindStudent(unionid: String, name: String, classid: String, gradeid: String, schoolid: String, relationname: String, phone: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.bindStudent(unionid, name, classid, gradeid, schoolid, relationname, phone))

    override fun getBoundStudents(unionid: String): RestExcuter<BaseObjResult<List<Student>>> = RestExcuter.create(restDao?.getBindInfo(unionid))

    /**
     * Left empty because this class has no setup of its own beyond what the base constructor does.
     */
    override fun initialization() {
    }

    override fun unbindStudent(unionid: String, guid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.unbindStudent(unionid, guid))

    override fun getVersion(): RestExcuter<BaseObjResult<Version>> = RestExcuter.create(restDao?.checkVersion())

    override fun getClassByInviteCode(unionid: String, inviteCode: String): RestExcuter<BaseObjResult<List<Student>>> = RestExcuter.create(restDao?.getClassList(unionid, inviteCode))

    override fun savePushToken(unionid: String, token: String, phoneType: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.saveToken(unionid, token, phoneType))

    /**
     * schoolId is forwarded even when null, and the result is a bare list rather than a
     * BaseObjResult wrapper.
     */
    override fun getMenus(schoolId: String?): RestExcuter<List<MenuInfo>> = RestExcuter.create(restDao?.requestGetMenuList(schoolId))

    /**
     * Same shape as getSchoolNews, including the fixed page size of 10.
     */
    override fun getSafeList(unionid: String, schoolId: String, pageNo: Int): RestExcuter<BaseObjResult<List<SchoolNews>>> = RestExcuter.create(restDao?.getSafeList(unionid, schoolId, pageNo, 10))

    override fun aliLogin(authCode: String): RestExcuter<AliUserInfoJSON> = RestExcuter.create(restDao?.aliLogin(authCode))

    override fun requestToken(unionid: String): RestExcuter<TokenInfo> = RestExcuter.create(restDao?.getToken(unionid))

    override fun getEvaluationCount(classid: String, stuguid: String, queryFlag: String): RestExcuter<EvaCountResult> = RestExcuter.create(restDao?.getStatisInfo(classid, stuguid, queryFlag))

    /**
     * Files become form parts named by their position, and every part is declared image/png
     * whatever its real format. For example, [a.jpg, b.jpg] yields parts "file0" and "file1", each
     * carrying the file's own name.
     */
    override fun uploadImages(files: List<File>?): RestExcuter<UploadResponse> {
        // Declared outside the loop and reassigned for each file, so it only ever holds the last
        // file's body.
        var requestBody: RequestBody
        val builder = MultipartBody.Builder()
        files?.apply {
            for ((i, file) in this.withIndex()) {//遍历files中的文件
                requestBody = RequestBody.create(MediaType.parse("image/png"), file)
                builder.addFormDataPart("file$i", file.name, requestBody)//添加图片数据，body创建的请求体
            }
        }
        // FORM makes the body multipart/form-data instead of OkHttp's default multipart/mixed.
        builder.setType(MultipartBody.FORM)
        return RestExcuter.create(restDao?.uploadImage(builder.build()))
    }

    /**
     * Every LeaveInfo property is turned into text through a string template, so a null property
     * is sent as the text "null" rather than being left out.
     */
    override fun submitLeave(leave: LeaveInfo): RestExcuter<BaseObjResult<String>> {
        val body = HashMap<String, String>()
        body["type"] = "${leave.type}"
        body["starttime"] = "${leave.starttime}"
        body["endtime"] = "${leave.endtime}"
        body["days"] = "${leave.days}"
        body["reason"] = "${leave.reason}"
        body["remark"] = "${leave.remark}"
        body["pic"] = "${leave.pic}"
        body["stuguid"] = "${leave.stuguid}"
        body["unionid"] = "${leave.unionid}"
        body["relationname"] = "${leave.relationname}"
        body["illname"] = "${leave.illname}"
        body["stuname"] = "${leave.stuname}"
        return RestExcuter.create(restDao?.submitLeave(body))
    }

    override fun cancelLeave(leaveId: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.cancelLeave(leaveId))

    override fun getLeaveDic(): RestExcuter<LeaveInfoJson> = RestExcuter.create(restDao?.getLeaveDic())

    override fun getLeaveList(unionid: String): RestExcuter<List<LeaveInfo>> = RestExcuter.create(restDao?.getLeaveList(unionid))

    /**
     * Sends exactly one image, under the part name "file", followed by four text fields and a
     * constant clientid of "app".
     */
    override fun uploadFaceImage(file: File, name: String?, guid: String?, schoolid: String?, classid: String?): RestExcuter<BaseObjResult<String>> {
        var requestBody: RequestBody
        val builder = MultipartBody.Builder()
        requestBody = RequestBody.create(MediaType.parse("image/png"), file)
        builder.addFormDataPart("file", file.name, requestBody)//添加图片数据，body创建的请求体
        // orEmpty turns a null argument into an empty field, so all four text parts are always
        // present.
        builder.addFormDataPart("name", name.orEmpty())
        builder.addFormDataPart("guid", guid.orEmpty())
        builder.addFormDataPart("schoolid", schoolid.orEmpty())
        builder.addFormDataPart("classid", classid.orEmpty())
        builder.addFormDataPart("clientid", "app")

        builder.setType(MultipartBody.FORM)
        return RestExcuter.create(restDao?.uploadFaceImage(builder.build()))
    }

    override fun stopVideoCall(schoolid: String, sn: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.stopVideoCall(schoolid, sn))

    /**
     * All ten arguments are always sent. Keys are lowercase, so addUser is sent as "adduser" and
     * addUserName as "addusername".
     */
    override fun sendMessageToChild(type: String, msg: String, url: String, voicelen: String, addUser: String, addUserName: String, classid: String, schoolid: String, stuguid: String, stuname: String): RestExcuter<BaseObjResult<String>> {
        val body = HashMap<String, String>()
        body["type"] = type
        body["msg"] = msg
        body["adduser"] = addUser
        body["addusername"] = addUserName
        body["classid"] = classid
        body["schoolid"] = schoolid
        body["stuguid"] = stuguid
        body["stuname"] = stuname
        body["url"] = url
        body["voicelen"] = voicelen
        return RestExcuter.create(restDao?.saveMessage(body))
    }

    /**
     * type, id and unionid are always sent, but a null stuguid, classid or schoolid is left out of
     * the map entirely. For example, ("7", "1", null, "c1", null, "u") sends {type=1, id=7,
     * unionid=u, classid=c1}.
     */
    override fun cancelMessage(id: String, type: String, stuguid: String?, classid: String?, schoolid: String?, unionid: String): RestExcuter<BaseObjResult<String>> {
        val body = HashMap<String, String>()
        body["type"] = type
        body["id"] = id
        body["unionid"] = unionid
        stuguid?.apply { body["stuguid"] = stuguid }
        classid?.apply { body["classid"] = classid }
        schoolid?.apply { body["schoolid"] = schoolid }
        return RestExcuter.create(restDao?.cancelMessage(body))
    }

    /**
     * A null stuguid is sent as an empty string. pageno is a String here, unlike the Int page
     * numbers of the other paged calls.
     */
    override fun getCircles(stuguid: String?, userid: String, classid: String, pageno: String): RestExcuter<BaseObjResult<List<CircleInfo>>> = RestExcuter.create(restDao?.getCircleList(stuguid
            ?: "", userid, classid, pageno))

    /**
     * Only name is URL-encoded; userid, headpic and guid are sent as given. deleteLike below does
     * the same.
     */
    override fun addLike(userid: String, headpic: String, name: String, guid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.addLike(userid, headpic, name.urlEncode(), guid))

    override fun deleteLike(userid: String, headpic: String, name: String, guid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.deleteLike(userid, headpic, name.urlEncode(), guid))

    /**
     * Takes pics, msgContent, name and pic from info, with any null sent as "". Only msgContent
     * and name are URL-encoded, and only when they are non-null.
     */
    override fun publishCircle(info: CircleInfo, schoolid: String, classid: String, userid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.saveClassCircle(info.pics
            ?: "", info.msgContent?.urlEncode()
            ?: "", info.name?.urlEncode()
            ?: "", info.pic ?: "", schoolid, classid, userid))

    /**
     * Only name is URL-encoded; comment, replayname and the ids are passed through unchanged.
     */
    override fun addComment(comment: String, headpic: String, name: String, userid: String, pguid: String, replayname: String, replayid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.addComment(comment, headpic, name.urlEncode(), userid, pguid, replayname, replayid))

    /**
     * topLevel chooses between the two endpoints: true calls deleteComment, false calls
     * deleteCircleCommentReplay, both with the same id.
     */
    override fun deleteComment(topLevel: Boolean, id: String): RestExcuter<BaseObjResult<String>> = if (topLevel) RestExcuter.create(restDao?.deleteComment(id)) else RestExcuter.create(restDao?.deleteCircleCommentReplay(id))

    override fun deleteCircle(id: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.deleteCircle(id))

    /**
     * The count comes back as a String inside BaseObjResult, so callers must parse it themselves.
     */
    override fun getCircleMessageCount(userid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.getClassMsgCount(userid))

    override fun getCircleReplies(userid: String): RestExcuter<List<CircleReplyInfo>> = RestExcuter.create(restDao?.getCircleReplyList(userid))

    /**
     * Calls deleteClassCircleMsg with just the user id; no message ids are sent.
     */
    override fun clearCircleMessages(userid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.deleteClassCircleMsg(userid))

    /**
     * selkey and unionid are passed to savePRead unchanged.
     */
    override fun markMessageRead(selkey: String, unionid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.savePRead(selkey, unionid))

    /**
     * Safe members are read from getBindTend; bindGuardian and unbindGuardian below map onto
     * bindTend and unbindTend in the same way.
     */
    override fun getSafeMembers(stuguid: String): RestExcuter<BaseObjResult<List<SafeMemberInfo>>> = RestExcuter.create(restDao?.getBindTend(stuguid))

    override fun bindGuardian(guid: String, stuguid: String, name: String, relation: String, img: String, schoolid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.bindTend(guid, stuguid, name, relation, img, schoolid))

    /**
     * Unbinding needs only the guid returned for the binding, not the student's guid.
     */
    override fun unbindGuardian(guid: String): RestExcuter<BaseObjResult<String>> = RestExcuter.create(restDao?.unbindTend(guid))
}
