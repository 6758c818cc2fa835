/*
 * Runs the app cacher's clean() off the main thread through AsyncTask and returns nothing.
 */
package com.alvotro.torba.tasks;

import android.os.AsyncTask;

import com.alvotro.torba.App;

public class CleanCache extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        App.getCacher().clean();
        return null;
    }
}
