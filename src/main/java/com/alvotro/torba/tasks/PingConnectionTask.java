/*
 * Checks that a connection works by requesting the site's main URL and ignoring the response.
 * Reaching the end without an exception counts as success. Both outcomes are reported to
 * analytics, and the result carries either "success" set to true or the caught exception.
 */
package com.alvotro.torba.tasks;

import android.os.Bundle;

import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.network.Rutracker;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.tasks.result.TaskResult;

public class PingConnectionTask extends ProxyResultTask<TaskResult> {
    private final IConnection conn;

    public PingConnectionTask(IConnection conn) {
        this.conn = conn;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // Any status code counts as success; only an exception marks failure.
            conn.executeRequest(Rutracker.MAIN_URL, null, null);

            Bundle result = new Bundle();
            result.putBoolean("success", true);

            if(result.getBoolean("success")) {
                Analyst.getInstance().logEvent("PingConnectionTask: Success");
            }

            return new TaskResult(null, result);
        } catch (Exception e) {
            Analyst.getInstance().logEvent("PingConnectionTask: Error",
                    new JsonBuilder().put("error", e.toString()).build());
            return new TaskResult(e);
        }
    }
}
