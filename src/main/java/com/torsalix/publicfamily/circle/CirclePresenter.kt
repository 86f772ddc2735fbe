/*
 * Turns the adapter's actions into view calls and does no network work itself. Likes and comments
 * are first built from the current user, while deletes and the comment box are passed straight
 * through. The view receives the circlePosition or id unchanged, so it must resolve them against
 * its own data.
 */
package com.torsalix.publicfamily.circle

import android.view.View

/**
 * Builds the like and comment items of the current user and hands every action to the view.
 */
class CirclePresenter(private val view: CircleContract.CircleView, private val userInfo: UserInfo) : CircleContract.Presenter {

    /**
     * The like's id is the user's guid, so a later removeFavor for this user can match it by the
     * same value.
     */
    override fun addFavort(circlePosition: Int) {
        view.addFavor(circlePosition, FavortItem().apply {
            id = userInfo.getGuid()
            user = userInfo
        })
    }

    override fun deleteFavort(circlePosition: Int, favortId: String) {
        view.removeFavor(circlePosition, favortId)
    }

    override fun deleteCircle(circleId: String) {
        view.confirmDeleteCircle(circleId)
    }

    override fun addComment(content: String, config: CommentConfig?) {
        // A null config means there is no target post, so nothing reaches the view.
        if (config == null) return
        view.addComment(config.circlePosition, CommentItem().apply {
            this.content = content
            user = userInfo
            // replyUser is lateinit and set only for REPLY, so it is read only in that case.
            // Reading it for a PUBLIC comment would throw.
            if (config.commentType == CommentConfig.Type.REPLY) toReplyUser = config.replyUser
        })
    }

    override fun deleteComment(circlePosition: Int, commentId: String) {
        view.deleteComment(circlePosition, commentId)
    }

    override fun showEditTextBody(config: CommentConfig?) {
        view.showCommentBox(View.VISIBLE, config)
    }
}
