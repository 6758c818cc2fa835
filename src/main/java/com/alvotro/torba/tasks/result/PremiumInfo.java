/*
 * Holds release information read through Gson, with a release date and a URL, and decides whether
 * it counts as already seen. isSeen() first checks a flag in the default shared preferences.
 * Without that flag, it compares the release date with the app's install time.
 */
package com.alvotro.torba.tasks.result;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alvotro.torba.App;

public class PremiumInfo extends TaskResult {
    /**
     * Preference key whose true value marks the info as seen, whatever the dates.
     */
    public static final String PREMIUM_SEEN_PREFS = "premium_seen";

    @Expose
    @SerializedName("releaseDate")
    private long releaseDate;
    @Expose
    @SerializedName("url")
    private String url;

    public PremiumInfo(Exception ex) {
        super(ex);
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns true when the preference flag is set, or when the release date is earlier than the
     * install time. For example, with releaseDate 1000 and install time 2000, 1000 − 2000 < 0
     * gives true.
     */
    public boolean isSeen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        if (prefs.getBoolean(PREMIUM_SEEN_PREFS, false)) {
            return true;
        }
        // The release date is compared directly with a value named in milliseconds, so both must
        // be in the same unit.
        return releaseDate - App.getAppInstallTimeMillis() < 0;
    }

    @Override
    public String toString() {
        return "PremiumInfo{" +
                "releaseDate=" + releaseDate +
                ", url='" + url + '\'' +
                '}';
    }
}
