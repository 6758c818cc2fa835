/*
 * Looks up premium info, preferring a JSON copy cached in the default SharedPreferences and
 * falling back to downloading it. doInBackground reads the cache first. Only when nothing usable
 * is cached and fromCache is false does it fetch the JSON, parse releaseDate and url into a
 * PremiumInfo, and save that back to the cache. Saving and loading share one Gson setup, so the
 * same fields round-trip. Failures are logged and yield null.
 */
package com.alvotro.torba.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.tasks.result.PremiumInfo;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class CheckPremiumTask extends ProxyResultTask<PremiumInfo> {
    private final IConnection conn;
    private final boolean fromCache;
    /**
     * Default download location, replaced when the premium_url preference is set.
     */
    private final String URL_PREMIUM_FILE = "https://files.example/download/premium_info.json";
    private final String PREMIUM_PREF_KEY = "premium_info";

    public CheckPremiumTask(IConnection conn, boolean fromCache) {
        this.conn = conn;
        this.fromCache = fromCache;
    }

    /**
     * Blocks the calling thread until a cache-only task finishes, so it never reaches the network;
     * returns null when nothing is cached or the wait fails.
     */
    public static PremiumInfo getPremiumInfoSync() {
        PremiumInfo info = null;
        try {
            // from cache only
            CheckPremiumTask task = new CheckPremiumTask(App.get().getDirectConnection(), true);
            info = task.execute().get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.e(e, e.toString());
        }
        return info;
    }

    @Override
    protected PremiumInfo doInBackground() {
        try {
            PremiumInfo info = loadInfoFromPrefs();
            if (info == null && !fromCache) {
                HttpResponse resp = conn.executeGetRequest(App.get().prefs().getString("premium_url", URL_PREMIUM_FILE));
                // A non-200 answer returns null and leaves the cache untouched.
                if (resp.getStatusLine().getStatusCode() != 200)
                    return null;
                else {
                    String json = MainActivity.convertStreamToString(resp.getEntity().getContent(), "UTF-8");
                    JSONObject obj = new JSONObject(json);
                    info = new PremiumInfo(null);
                    // Both keys must be present; a missing one throws, lands in the catch below,
                    // and the method returns null.
                    info.setReleaseDate(obj.getLong("releaseDate"));
                    info.setUrl(obj.getString("url"));
                    saveInfoInPrefs(info);
                }
            }
            return info;
        } catch (Exception e) {
            Logger.e(e, e.toString());
            return null;
        }
    }

    private void saveInfoInPrefs(PremiumInfo info) {
        Gson gson = createGson();
        String json = gson.toJson(info);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREMIUM_PREF_KEY, json);
        editor.apply();
    }

    private PremiumInfo loadInfoFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        // Gson parses an empty string to null, so a missing entry reads as not cached; malformed
        // JSON is logged and also gives null.
        String jsonPrefs = prefs.getString(PREMIUM_PREF_KEY, "");
        PremiumInfo result = null;
        try {
            result = createGson().fromJson(jsonPrefs, PremiumInfo.class);
        } catch (JsonSyntaxException e) {
            Logger.e(e, e.toString());
        }
        return result;
    }

    private void removeInfoFromPrefsDebug() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREMIUM_PREF_KEY);
        editor.apply();
    }

    /**
     * Only fields marked with Gson's Expose annotation are written or read, and HTML characters
     * are kept as they are.
     */
    private Gson createGson() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }
}
