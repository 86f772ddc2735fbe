package com.torsalix.publicfamily.circle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One post of the feed as the adapter shows it. Java, so CircleFragment may assign nullable values
 * and read them back without safe calls. The lists start empty: a like or comment on a post that
 * had none is appended to them.
 */
public class CircleItem implements Serializable {
    private String id, content, createTime;
    private UserInfo user;
    private List<FavortItem> favorters = new ArrayList<>();
    private List<CommentItem> comments = new ArrayList<>();
    private List<PhotoInfo> photos = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public UserInfo getUser() { return user; }
    public void setUser(UserInfo user) { this.user = user; }
    public List<FavortItem> getFavorters() { return favorters; }
    public void setFavorters(List<FavortItem> favorters) { this.favorters = favorters; }
    public List<CommentItem> getComments() { return comments; }
    public void setComments(List<CommentItem> comments) { this.comments = comments; }
    public List<PhotoInfo> getPhotos() { return photos; }
    public void setPhotos(List<PhotoInfo> photos) { this.photos = photos; }
}
