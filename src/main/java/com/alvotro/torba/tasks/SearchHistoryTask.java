/*
 * Loads at most LIMIT (15) saved search queries matching the filter and returns them in a
 * SearchHistoryTaskResult with no error.
 */
package com.alvotro.torba.tasks;

import com.alvotro.torba.App;
import com.alvotro.torba.database.SearchQueryItem;
import com.alvotro.torba.tasks.result.SearchHistoryTaskResult;

import java.util.List;

public class SearchHistoryTask extends ProxyResultTask<SearchHistoryTaskResult> {
    public static final int LIMIT = 15;
    private final String filterString;

    public SearchHistoryTask(final String filterString) {
        this.filterString = filterString;
    }

    @Override
    protected SearchHistoryTaskResult doInBackground() {
        // The filter is wrapped in % on both sides, so "cat" is passed as "%cat%"; by string
        // concatenation a null filter becomes "%null%".
        final List<SearchQueryItem> filteredByQuery = App.getDB().searchQueryItemDao().getFilteredByQuery("%" + filterString + "%", LIMIT);
        return new SearchHistoryTaskResult(null, filteredByQuery);
    }
}
