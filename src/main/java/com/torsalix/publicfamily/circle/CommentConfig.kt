package com.torsalix.publicfamily.circle

/**
 * Where the comment being written goes: circlePosition is the data index of the post,
 * commentPosition the index of the replied comment in its CommentListView. replyUser is set only
 * for REPLY.
 */
class CommentConfig(var circlePosition: Int, var commentType: Type) {
    var commentPosition = -1
    lateinit var replyUser: UserInfo

    enum class Type { PUBLIC, REPLY }
}
