/*
 * Returns the feed sections stored as JSON under feed_config in the default preferences. When
 * nothing is stored yet, default sections are first saved through a SaveFeedConfigTask and waited
 * for. The preference is then read again and parsed.
 */
package com.alvotro.torba.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.entity.FeedConfig;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.DefaultDataBuilder;
import com.alvotro.torba.tasks.result.FeedConfigResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class GetFeedConfigTask extends ProxyResultTask<FeedConfigResult> {

    public GetFeedConfigTask() {
    }

    @Override
    protected FeedConfigResult doInBackground() {
        FeedConfig config;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        String json = prefs.getString("feed_config", "");
        // An absent key reads as the empty default, which triggers writing the defaults.
        if (json != null && json.isEmpty()) {
            // save defaults to preferences
            try {
                SaveFeedConfigTask task = new SaveFeedConfigTask(defaultSetions());
                // get() blocks this worker until the save finishes, so the re-read below comes
                // after it.
                task.execute().get();
            } catch (ExecutionException | InterruptedException e) {
                Logger.e("Save default settings exception: " + e);
                e.printStackTrace();
            }
        }
        json = prefs.getString("feed_config", "");
        // If saving failed, the string is still empty, Gson yields null, and the result is a
        // parse_error.
        config = App.getGson().fromJson(json, FeedConfig.class);
        if (config != null && config.getSections() != null) {
            return new FeedConfigResult(null, new ArrayList<>(config.getSections()));
        } else {
            return new FeedConfigResult(new Exception("parse_error"), null);
        }
    }

    private ArrayList<Section> defaultSetions() {
        return DefaultDataBuilder.buildSections();
    }
}
