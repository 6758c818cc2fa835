/*
 * Carries a list of topics and paging information returned by a topic task, or the exception that
 * stopped it.
 */
package com.alvotro.torba.tasks.result;

import com.alvotro.torba.entity.PageInfo;
import com.alvotro.torba.entity.TopicInfo;

import java.util.List;

public class TopicTaskResult extends TaskResult {
    /**
     * Null when only the exception constructor was used.
     */
    private List<TopicInfo> topics;
    private PageInfo pageInfo;

    public List<TopicInfo> getTopics() {
        return topics;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public TopicTaskResult(Exception ex) {
        super(ex);
    }

    public TopicTaskResult(Exception ex, List<TopicInfo> topics) {
        this(ex);
        this.topics = topics;
    }

    /**
     * Chains through the two-argument constructor, so the exception and topics are set before
     * pageInfo.
     */
    public TopicTaskResult(Exception ex, List<TopicInfo> topics, PageInfo pageInfo) {
        this(ex, topics);
        this.topics = topics;
        this.pageInfo = pageInfo;
    }
}
