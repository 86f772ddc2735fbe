package com.torsalix.publicfamily.circle

/**
 * The view does the network calls; the presenter only turns the adapter's user actions into view
 * calls, so no request is sent twice.
 */
interface CircleContract {
    interface CircleView {
        fun confirmDeleteCircle(circleId: String)
        fun addFavor(circlePosition: Int, addItem: FavortItem?)
        fun removeFavor(circlePosition: Int, favortId: String)
        fun addComment(circlePosition: Int, addItem: CommentItem?)
        fun deleteComment(circlePosition: Int, commentId: String)
        fun showCommentBox(visibility: Int, commentConfig: CommentConfig?)
        fun focusInput()
        fun onDatasLoaded(pullType: Int, datas: List<CircleItem>)
        fun onDataCleared()
        fun onMessage(msg: String)
        fun onError(errorMsg: String)
    }

    interface Presenter {
        fun addFavort(circlePosition: Int)
        fun deleteFavort(circlePosition: Int, favortId: String)
        fun deleteCircle(circleId: String)
        fun addComment(content: String, config: CommentConfig?)
        fun deleteComment(circlePosition: Int, commentId: String)
        fun showEditTextBody(config: CommentConfig?)
    }
}
