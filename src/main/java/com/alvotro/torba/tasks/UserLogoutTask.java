/*
 * Clears the locally stored login and cookies, then resets the app's cacher. It always returns a
 * result with no error.
 */
package com.alvotro.torba.tasks;

import android.content.Context;

import com.alvotro.torba.App;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.tasks.result.TaskResult;

public class UserLogoutTask extends ProxyResultTask<TaskResult> {
    Context ctx;

    public UserLogoutTask(final Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected TaskResult doInBackground() {
        App.getAccountManager().clearStoredLogin();
        CookieManager.clear();
        App.getCacher().reset();
        return new TaskResult(null);
    }
}
