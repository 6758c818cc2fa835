/*
 * Reports the user as logged in without any network call: doInBackground returns a Bundle with
 * isLoggedin set to true and a null error, whatever ProxyProcessor was given.
 */
package com.alvotro.torba.tasks;

import android.os.Bundle;

import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.result.TaskResult;

public class CheckLoggedinTask extends ProxyResultTask<TaskResult> {
    private final ProxyProcessor pp;

    public CheckLoggedinTask(ProxyProcessor pp) {
        this.pp = pp;
    }

    @Override
    protected TaskResult doInBackground() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLoggedin", true);
        return new TaskResult(null, bundle);
    }
}
