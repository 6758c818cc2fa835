/*
 * Carries one forum post as separate pieces: raw HTML for the whole content, the body, the author
 * block and the subscription block, plus the author name, two time strings and a URL. It is a
 * plain mutable bean with value equality over all eight fields. DetailedTopicData relies on that
 * when it compares its posts arrays with Arrays.equals and hashes them with Arrays.hashCode.
 */
package com.alvotro.torba.entity;

import java.io.Serializable;
import java.util.Objects;

public class PostData implements Serializable {
    private String contentHtml;
    private String bodyHtml;
    private String authorHtml;
    private String authorName;
    /**
     * timeRaw and time are set independently; nothing in this class derives one from the other.
     */
    private String timeRaw;
    private String time;
    private String subscriptionHtml;
    private String url;

    public String getContentHtml() {
        return contentHtml;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public String getAuthorHtml() {
        return authorHtml;
    }

    public void setAuthorHtml(String authorHtml) {
        this.authorHtml = authorHtml;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getTimeRaw() {
        return timeRaw;
    }

    public void setTimeRaw(String timeRaw) {
        this.timeRaw = timeRaw;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSubscriptionHtml() {
        return subscriptionHtml;
    }

    public void setSubscriptionHtml(String subscriptionHtml) {
        this.subscriptionHtml = subscriptionHtml;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PostData postData = (PostData) o;
        // Every field is compared in a null-safe way, so two posts whose fields are all null are
        // equal.
        return Objects.equals(contentHtml, postData.contentHtml)
                && Objects.equals(bodyHtml, postData.bodyHtml)
                && Objects.equals(authorHtml, postData.authorHtml)
                && Objects.equals(authorName, postData.authorName)
                && Objects.equals(timeRaw, postData.timeRaw)
                && Objects.equals(time, postData.time)
                && Objects.equals(subscriptionHtml, postData.subscriptionHtml)
                && Objects.equals(url, postData.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal posts always hash alike.
        return Objects.hash(contentHtml, bodyHtml, authorHtml, authorName, timeRaw, time, subscriptionHtml, url);
    }
}
