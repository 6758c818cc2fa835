/*
 * Calls clearAll on the search query DAO off the main thread and, once that returns, reports a
 * null error.
 */
package com.alvotro.torba.tasks;

import com.alvotro.torba.App;
import com.alvotro.torba.tasks.result.TaskResult;

public class ClearSearchHistoryTask extends ProxyResultTask<TaskResult> {
    @Override
    protected TaskResult doInBackground() {
        App.getDB().searchQueryItemDao().clearAll();
        return new TaskResult(null);
    }
}
