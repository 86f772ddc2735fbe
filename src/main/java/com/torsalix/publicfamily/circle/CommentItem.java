package com.torsalix.publicfamily.circle;

import java.io.Serializable;

/**
 * One comment of a post. toReplyUser is null for a comment on the post itself and set for a reply
 * to another comment. Java, so CircleFragment reads toReplyUser without safe calls after its null
 * check.
 */
public class CommentItem implements Serializable {
    private String id, content;
    private UserInfo user, toReplyUser;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public UserInfo getUser() { return user; }
    public void setUser(UserInfo user) { this.user = user; }
    public UserInfo getToReplyUser() { return toReplyUser; }
    public void setToReplyUser(UserInfo toReplyUser) { this.toReplyUser = toReplyUser; }
}
