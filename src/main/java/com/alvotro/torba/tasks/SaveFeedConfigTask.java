/*
 * Serializes the given sections, tagged with VERSION, to JSON with the app's Gson instance. The
 * JSON is stored in default shared preferences under FEED_CONFIG_KEY. The task always returns a
 * result with no error.
 */
package com.alvotro.torba.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvotro.torba.App;
import com.alvotro.torba.entity.FeedConfig;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.tasks.result.TaskResult;

import java.util.ArrayList;

public class SaveFeedConfigTask extends ProxyResultTask<TaskResult> {
    public final static String FEED_CONFIG_KEY = "feed_config";
    /**
     * Written into every saved FeedConfig, so a reader can tell which layout the JSON uses.
     */
    public final static int VERSION = 1;

    private ArrayList<Section> sections;

    public SaveFeedConfigTask(final ArrayList<Section> sections) {
        this.sections = sections;
    }

    @Override
    protected TaskResult doInBackground() {
        final FeedConfig feedConfig = new FeedConfig(VERSION, sections);
        final String serializedFeedConfig = App.getGson().toJson(feedConfig);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.get()).edit();
        editor.putString(FEED_CONFIG_KEY, serializedFeedConfig);
        // apply() writes to disk asynchronously, so the task can finish before the write
        // completes.
        editor.apply();

        return new TaskResult(null);
    }
}
