/*
 * Holds the detail-page data of one topic: ids, a form token, titles, a picture link, a magnet
 * link, paging state and the posts array. It is filled through setters and read back through
 * getters. Two values are derived: getMagnetLink appends the URL-encoded title, and
 * buildTorrentLink joins a forum base with DL_LINK and topicId. equals and hashCode cover every
 * field, comparing the posts array element by element.
 */
package com.alvotro.torba.entity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Objects;

public class DetailedTopicData implements Serializable {
    /**
     * Query prefix of the download page; buildTorrentLink places topicId directly after it.
     */
    public static final String DL_LINK = "dl.php?t=";
    /**
     * The three ids start as empty strings rather than null, so buildTorrentLink with no topicId
     * set still returns a link, one that ends in "t=".
     */
    private String forumId = "";
    private String formToken = "";
    private String topicId = "";
    /**
     * заголовки
     */
    private String title;
    private String secondTitle;
    private String subtitles;
    /**
     * ссылка на картинку
     */
    private String pictureUrl;
    private String magnetLink;
    private PageInfo pageInfo;
    private PostData[] posts;
    private boolean isBookmarked;


    /**
     * The link is rebuilt on every call from the stored value plus "&dn=" and the title encoded as
     * UTF-8 form data, so a title "My Film" adds "&dn=My+Film". If encoding throws, for example a
     * NullPointerException from a null title, the trace is printed and the stored link is returned
     * unchanged. Passing this result back into setMagnetLink would add a second dn parameter.
     */
    public String getMagnetLink() {
        try {
            return magnetLink + "&dn=" + URLEncoder.encode(getTitle(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return magnetLink;
    }

    public void setMagnetLink(String magnetLink) {
        this.magnetLink = magnetLink;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getFormToken() {
        return formToken;
    }

    public void setFormToken(String formToken) {
        this.formToken = formToken;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getSecondTitle() {
        return secondTitle;
    }

    public void setSecondTitle(String secondTitle) {
        this.secondTitle = secondTitle;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public PostData[] getPosts() {
        return posts;
    }

    public void setPosts(PostData[] posts) {
        this.posts = posts;
    }

    /**
     * This is plain concatenation: forumUrl "base" and topicId "42" give "base/forum/dl.php?t=42",
     * so a trailing slash on forumUrl would produce a double slash.
     */
    public String buildTorrentLink(String forumUrl){
        return forumUrl+"/forum/"
                +DL_LINK+topicId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DetailedTopicData that = (DetailedTopicData) o;
        return Objects.equals(title, that.title)
                && Objects.equals(secondTitle, that.secondTitle)
                && Objects.equals(pictureUrl, that.pictureUrl)
                && Objects.equals(subtitles, that.subtitles)
                && Objects.equals(forumId, that.forumId)
                && Objects.equals(formToken, that.formToken)
                && Objects.equals(topicId, that.topicId)
                && Arrays.equals(posts, that.posts)
                && Objects.equals(magnetLink, that.magnetLink)
                && Objects.equals(pageInfo, that.pageInfo)
                && isBookmarked == that.isBookmarked;
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(title, secondTitle, pictureUrl, subtitles, forumId, formToken, topicId, magnetLink, pageInfo, isBookmarked);
        // Arrays.hashCode hashes posts by content, which matches the Arrays.equals check in
        // equals; a null array hashes to 0.
        result = 31 * result + Arrays.hashCode(posts);
        return result;
    }
}
