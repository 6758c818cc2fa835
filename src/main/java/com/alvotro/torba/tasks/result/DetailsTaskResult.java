/*
 * Holds the outcome of a task that fetches detailed topic data: an exception on failure, otherwise
 * the details.
 */
package com.alvotro.torba.tasks.result;

import com.alvotro.torba.entity.DetailedTopicData;

public class DetailsTaskResult extends TaskResult {
    /**
     * Stays null when only the exception constructor is used.
     */
    private DetailedTopicData details;

    public DetailedTopicData getDetails() {
        return details;
    }

    public DetailsTaskResult(Exception ex) {
        super(ex);
    }

    /**
     * Chains to the exception constructor so the error state is set before the details are stored.
     */
    public DetailsTaskResult(Exception ex, DetailedTopicData details) {
        this(ex);
        this.details = details;
    }
}
