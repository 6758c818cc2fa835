/*
 * Carries the stored search query history, or the exception raised while reading it.
 */
package com.alvotro.torba.tasks.result;

import com.alvotro.torba.database.SearchQueryItem;

import java.util.List;

public class SearchHistoryTaskResult extends TaskResult {
    private List<SearchQueryItem> historyList;

    public List<SearchQueryItem> getHistoryList() {
        return historyList;
    }

    /**
     * Leaves historyList null, so callers must check isError() before reading the list.
     */
    public SearchHistoryTaskResult(Exception ex) {
        super(ex);
    }

    public SearchHistoryTaskResult(Exception ex, List<SearchQueryItem> historyList) {
        super(ex);
        // The list is stored as given, without copying it.
        this.historyList = historyList;
    }
}
