/*
 * Records in the default shared preferences that premium was seen, by setting "premium_seen" to
 * true off the main thread; the task returns nothing.
 */
package com.alvotro.torba.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvotro.torba.App;

public class MarkPremiumAsSeenTask extends ProxyResultTask<Void> {
    @Override
    protected Void doInBackground() {
        markSeenInPrefs();
        return null;
    }

    private void markSeenInPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("premium_seen", true);

        // apply updates the in-memory preferences at once and queues the disk write.
        editor.apply();
    }
}
