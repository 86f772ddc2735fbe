package com.torsalix.publicfamily.api3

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
import com.torsalix.publicfamily.util.Base64Util

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

import rx.Observable

interface ParentApi {
    /**
     * 阿里登录
     * @param code
     * @return
     */
    @POST("aliClientLogin")
    fun aliLogin(@Query("code") code: String): Observable<AliUserInfoJSON>

    @GET("dic/getLeaveDic.json")
    fun getLeaveDic(): Observable<LeaveInfoJson>

    @POST("http://server.example:9207/face/add.do")
    fun uploadFaceImage(@Body body: MultipartBody): Observable<BaseObjResult<String>>

    @POST("http://server.example:9207/UploadImageServlet")
    fun uploadImage(@Body body: MultipartBody): Observable<UploadResponse>
    @Headers("systemid:parent")
    @POST("getToken")
    fun getToken(
        @Query("username") username: String,
        @Header("Authorization") authorization: String? = "Basic " + Base64Util.encode("".toByteArray())
    ): Observable<TokenInfo>

    /**
     * 获取班级列表
     * @param unionid 当前登录用户的unionid
     * @param invitecode 邀请码
     * @return 班级列表
     */
    @GET("bindStudent/getClass.json")
    fun getClassList(@Query("unionid") unionId: String, @Query("invitecode") inviteCode: String): Observable<BaseObjResult<List<Student>>>

    /**
     * 创建家长和孩子绑定关系
     * @param unionid 当前登录用户的unionid
     * @param relationName 家长和孩子的关系
     * @param classId
     * @param name 孩子名
     * @param gradeId 年级id
     * @param schoolId 学校id
     */
    @POST("bindStudent/bind.json")
    fun bindStudent(
        @Query("unionid") unionId: String, @Query("name") name: String,
        @Query("classid") classId: String, @Query("gradeid") gradeId: String,
        @Query("schoolid") schoolId: String, @Query("relationname") relationName: String,
        @Query("phone") phone: String
    ): Observable<BaseObjResult<String>>

    /**
     * 根据家长unionid查询父母和孩子绑定关系
     * @param unionid 当前登录用户的unionid
     * @return 绑定的学生列表
     */
    @GET("bindStudent/getBindInfo.json")
    fun getBindInfo(@Query("unionid") unionId: String): Observable<BaseObjResult<List<Student>>>

    /**
     * 家长和孩子解绑;
     * @param unionid 当前登录用户的unionid
     * @return result
     */
    @POST("bindStudent/unbind.json")
    fun unbindStudent(
        @Query("unionid") unionId: String,
        @Query("guid") guid: String
    ): Observable<BaseObjResult<String>>

    /**
     * 登录请求
     * @param unionid unionId
     * @param imgurl 头像
     * @param nickname 昵称
     * @param sex 性别
     * @param source
     * @return<String>
     */
    @POST("ThirdLogin/login.json")
    fun login(
        @Query("unionid") unionId: String, @Query("imgurl") imgUrl: String,
        @Query("nickname", encoded = true) nickname: String, @Query("sex") sex: String,
        @Query("source") source: String
    ): Observable<BaseObjResult<String>>

    /**
     * 班级圈信息列表
     * @param guid 绑定关系id
     * @param classId classId
     * @param userid 用户unionId
     * @param pageno 页码
     * @param length 每页展示数量
     * @return<List<CircleInfo></List<CircleInfo>>
     */
    @GET("classcircle/getQueryList")
    fun getCircleList(
        @Query("guid") guid: String,
        @Query("userid") userId: String,
        @Query("classid") classId: String,
        @Query("pageno") pageNo: String,
        @Query("length") length: String? = "20"
    ): Observable<BaseObjResult<List<CircleInfo>>>

    @POST("classcircle/addComment")
    fun addComment(
        @Query("comment") comment: String,
        @Query("headpic") headpic: String,
        @Query("name") name: String,
        @Query("userid") userId: String,
        @Query("pguid") pguid: String,
        @Query("replayname") replayName: String,
        @Query("replayid") replayId: String
    ): Observable<BaseObjResult<String>>

    @DELETE("classcircle/delComment")
    fun deleteComment(@Query("id") id: String): Observable<BaseObjResult<String>>

    /**
     * 新增班级圈
     * @param pics 图片链接地址
     * @param msgContent msgContent
     * @param name name
     * @param pic pic
     * @param schoolId schoolId
     * @param classId classId
     * @param userid 用户unionId
     * @return <String></String>
     */
    @POST("classcircle/save")
    fun saveClassCircle(
        @Query("pics") pics: String,
        @Query("msgContent") msgContent: String,
        @Query("name") name: String,
        @Query("pic") pic: String,
        @Query("schoolid") schoolId: String,
        @Query("classid") classId: String,
        @Query("userid") userId: String
    ): Observable<BaseObjResult<String>>

    /**
     * 班级圈点赞
     * @param userId userId
     * @param headPic headpic
     * @param name name
     * @param guid guid
     * @return <String></String>
     */
    @POST("classcircle/addLike")
    fun addLike(
        @Query("userid") userId: String,
        @Query("headpic") headPic: String,
        @Query("name") name: String,
        @Query("guid") guid: String
    ): Observable<BaseObjResult<String>>

    /**
     * 班级圈取消点赞
     * @param userId userId
     * @param headPic headpic
     * @param name name
     * @param guid guid
     * @return <String></String>
     */
    @DELETE("classcircle/delLike")
    fun deleteLike(
        @Query("userid") userId: String,
        @Query("headpic") headPic: String,
        @Query("name") name: String,
        @Query("guid") guid: String
    ): Observable<BaseObjResult<String>>

    /**
     * 班级圈删除
     * @param id
     * @return <String></String>
     */
    @DELETE("classcircle/delete")
    fun deleteCircle(
        @Query("id") id: String
    ): Observable<BaseObjResult<String>>

    /**
     * 获取班级圈消息数
     * @param userId
     * @return <String></String>
     */
    @GET("classcircle/getClassMsgCnt")
    fun getClassMsgCount(
        @Query("userid") userId: String
    ): Observable<BaseObjResult<String>>

    /**
     * 根据unionid删除班级圈消息记录
     * @param userKey
     * @return <String></String>
     */
    @DELETE("classcircle/delClassCircleMsg")
    fun deleteClassCircleMsg(
        @Query("userid") userKey: String
    ): Observable<BaseObjResult<String>>

    /**
     * 获取班级圈留言列表
     * @param userId userId
     * @return <List<CircleReplyInfo>></List<CircleReplyInfo>>
     */
    @GET("classcircle/getComments")
    fun getCircleReplyList(
        @Query("userid") userId: String
    ): Observable<List<CircleReplyInfo>>


    /**
     * 根据id删除班级圈留言回复
     * @param id id
     * @return <String></String>
     */
    @DELETE("classcircle/delCommentReplay")
    fun deleteCircleCommentReplay(
        @Query("id") id: String
    ): Observable<BaseObjResult<String>>

    @POST("ThirdLogin/saveToken.json")
    fun saveToken(
        @Query("unionid") unionId: String, @Query("phonetoken") phonetoken: String,
        @Query("phonetype") phonetype: String
    ): Observable<BaseObjResult<String>>

    /**
     * 根据id查询学生评价信息
     * @param classID 班级id
     * @param guid 学生id
     * @param queryFlag queryFlag
     * @return EvaCountResult
     */
    @GET("studentReview/getStatisInfo.json")
    fun getStatisInfo(
        @Query("classid") classID: String,
        @Query("stuguid") guid: String,
        @Query("queryFlag") queryFlag: String
    ): Observable<EvaCountResult>

    /**
     * 相册接口
     * @param classID 班级id
     * @param unionID unionID
     * @return List<ClassPhoto>
     */
    @GET("getInfo/getGalleryList.json")
    fun getGalleryList(@Query("unionid") unionID: String, @Query("classid") classID: String): Observable<BaseObjResult<List<ClassPhoto>>>


    /**
     * 温馨提示接口
     * @param pageno 页码
     * @param length 每页加载数量
     * @return List<SchoolNews>
     */
    @GET("getInfo/schoolnews.json")
    fun requestSchoolNews(
        @Query("unionid") unionID: String, @Query("schoolid") schoolId: String? = null, @Query("pageno") pageNo: Int,
        @Query("length") length: Int
    ): Observable<BaseObjResult<List<SchoolNews>>>

    /**
     * 差假申请
     * @param map
     * @return
     */
    @POST("leave/apply.json")
    fun submitLeave(@QueryMap map: HashMap<String, String>): Observable<BaseObjResult<String>>

    /**
     * 消息接口实例
     * @param unionId
     * @param classId
     * @param schoolId
     * @return<IndexMsgInfo<List<ClassMessage>, List<ClassMessage>>>
     */
    @GET("getInfo/getNotice.json")
    fun getNotice(
        @Query("unionid") unionId: String,
        @Query("classid") classId: String,
        @Query("schoolid") schoolId: String,
        @Query("name") name: String,
        @Query("pageno") pageNo: Int,
        @Query("length") length: Int
    ): Observable<IndexMsgInfo<List<ClassMessage>, List<ClassMessage>>>


    /**
     * 已读消息
     * @param selKey 消息guid,noticeguid,courseguid。。。
     * @param unionId 用户unionId
     * @return<String></String>
     */
    @POST("getInfo/savePRead")
    fun savePRead(
        @Query("selkey") selKey: String,
        @Query("unionid") unionId: String
    ): Observable<BaseObjResult<String>>


    /**
     * 获取菜单列表
     */
    @POST("appcenter/getQueryList.json")
    fun requestGetMenuList(
        @Query("schoolid") schoolId: String?,
        @Query("reqsource") reqsource: Int? = 2
    ): Observable<List<MenuInfo>>


    /**
     * 发消息
     * @param map 消息参数
     * @return<String></String>
     */
    @POST("message/save")
    fun saveMessage(@QueryMap map: Map<String, String>): Observable<BaseObjResult<String>>

    @POST("msgcenter/cancle")
    fun cancelMessage(@QueryMap map: Map<String, String>): Observable<BaseObjResult<String>>

    /**
     * 结束视频
     * @param sn sn
     * @return<String></String>
     */
    @POST("videoCall/toStop")
    fun stopVideoCall(
        @Query("schoolid") schoolid: String,
        @Query("sn") sn: String
    ): Observable<BaseObjResult<String>>

    /**
     * 版本号
     * @return<Version>
     */
    @GET("sys/checkVersion.json?schoolid=1&flag=3")
    fun checkVersion(): Observable<BaseObjResult<Version>>

    @POST("leave/cancle.json")
    fun cancelLeave(@Query("id") id: String): Observable<BaseObjResult<String>>

    /**
     * 根据登录用户的unionid查询请假记录
     * @param unionid
     * @return
     */
    @GET("leave/list.json")
    fun getLeaveList(
        @Query("unionid") unionId: String
    ): Observable<List<LeaveInfo>>

    @GET("getInfo/getSafeList.json")
    fun getSafeList(
        @Query("unionid") unionId: String,
        @Query("schoolid") schoolId: String,
        @Query("pageno") pageNo: Int,
        @Query("length") length: Int
    ): Observable<BaseObjResult<List<SchoolNews>>>

    /**
     * 绑定监护人
     * @param guid 监护人id；
     * @param stuGuid 学生id；
     * @param name 监护人名字；
     * @param img 监护人头像；
     * @param schoolId 学校id；
     * @return<String></String>
     */
    @POST("tendParent/bindTend")
    fun bindTend(
        @Query("guid") guid: String,
        @Query("stuguid") stuGuid: String,
        @Query("name", encoded = true) name: String,
        @Query("relation", encoded = true) relation: String,
        @Query("img") img: String,
        @Query("schoolid") schoolId: String

    ): Observable<BaseObjResult<String>>

    /**
     * 解绑监护人
     * @param guid 监护人id；
     * @return<String></String>
     */
    @POST("tendParent/unbind")
    fun unbindTend(@Query("guid") guid: String): Observable<BaseObjResult<String>>


    /**
     * 根据学生id查询监护人列表；
     * @param stuGuid 学生id；
     * @return List<SafeMemberInfo>
     */
    @GET("tendParent/getBindTend")
    fun getBindTend(@Query("stuguid") stuGuid: String): Observable<BaseObjResult<List<SafeMemberInfo>>>

}
