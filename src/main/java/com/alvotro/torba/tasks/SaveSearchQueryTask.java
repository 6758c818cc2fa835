/*
 * Adds a query to the search history in the database, then trims the history with
 * cropToLimit(LIMIT). It always returns a result with no error.
 */
package com.alvotro.torba.tasks;

import com.alvotro.torba.App;
import com.alvotro.torba.database.SearchQueryItem;
import com.alvotro.torba.tasks.result.TaskResult;

public class SaveSearchQueryTask extends ProxyResultTask<TaskResult> {
    private static final int LIMIT = 1000;
    private final String query;

    public SaveSearchQueryTask(final String query) {
        this.query = query;
    }

    @Override
    protected TaskResult doInBackground() {
        App.getDB().searchQueryItemDao().insert(new SearchQueryItem(query));
        // Trimming runs after each insert, so the new row is counted against the limit of 1000.
        App.getDB().searchQueryItemDao().cropToLimit(LIMIT);

        return new TaskResult(null);
    }
}
