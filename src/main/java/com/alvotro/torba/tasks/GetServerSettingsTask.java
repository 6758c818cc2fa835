/*
 * Fetches the server settings document, turns it into a ServerSettings object and keeps the raw
 * downloaded text in shared preferences along with the time it was stored. doInBackground picks
 * the source from the CacheStrategy: CACHE_OR_DEFAULT reads only the stored copy, PREFER_CACHE
 * uses it while it is at most CACHED_INTERVAL_MIN minutes old, and otherwise the document is
 * downloaded through the given connection. Both downloaded and cached text pass through the shared
 * dcr manager and then Gson to become ServerSettings. A failed download returns the built-in
 * defaults with an IOException. getSettingsInCacheOrDefault and clearCache are static entry points
 * that read or drop the stored copy.
 */
package com.alvotro.torba.tasks;

import android.content.SharedPreferences;
import android.util.Base64;

import com.orhanobut.logger.Logger;
import com.alvotro.dcr.DcrManager;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.App;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.tasks.result.SettingsTaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class GetServerSettingsTask extends ProxyResultTask<SettingsTaskResult> {

    /**
     * NO_CACHE downloads on every run. PREFER_CACHE uses a fresh, readable stored copy and
     * downloads otherwise. CACHE_OR_DEFAULT never touches the network.
     */
    public enum CacheStrategy {
        NO_CACHE, PREFER_CACHE, CACHE_OR_DEFAULT
    }

    /**
     * Used only when the preference "settings_url" is not set.
     */
    private static final String SETTINGS_PATH = "https://settings.example/download/settings.dat";
    private static final String SETTINGS_CACHE_KEY = "settings_cache_key";
    private static final String SETTINGS_CACHE_TIME_KEY = "settings_cache_time";
    /**
     * Compared with whole elapsed minutes in isCacheActual, and the limit is inclusive.
     */
    private static final int CACHED_INTERVAL_MIN = 10; // mins

    /**
     * Fallback when CACHE_OR_DEFAULT finds no readable stored copy, and when the download fails.
     */
    private static final ServerSettings settingsDefault = ServerSettings.createDefaultSettings();
    /**
     * Shared by every task instance, so downloaded text and cached text are read with the same
     * manager.
     */
    public static final DcrManager dcr = createDcr();

    public static DcrManager createDcr() {
        // The converter maps a string to the Base64 text of its UTF-8 bytes and back. With the
        // DEFAULT flag, long encoded output contains line breaks, which decode accepts.
        return new DcrManager("DCR_KEY_PLACEHOLDER", new DcrManager.IConverter() {
            @Override
            public String convertTo(String stringToConvert) {
                return Base64.encodeToString(stringToConvert.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            }

            @Override
            public String convertFrom(String stringFromConvert) {
                return new String(Base64.decode(stringFromConvert, Base64.DEFAULT), StandardCharsets.UTF_8);
            }
        }, false);
    }

    private final IConnection connection;
    /**
     * When the stored copy was written, read from preferences at construction (the epoch when no
     * time was stored). updateCache moves it and stores it with the copy.
     */
    private Date lastTimeCached = new Date(App.get().prefs().getLong(SETTINGS_CACHE_TIME_KEY, 0));
    private final CacheStrategy cacheStrategy;

    public GetServerSettingsTask(IConnection connection) {
        // The one-argument form means NO_CACHE, so the task downloads on every run.
        this(connection, CacheStrategy.NO_CACHE);
    }

    public GetServerSettingsTask(IConnection connection, CacheStrategy cacheStrategy) {
        this.connection = connection;
        this.cacheStrategy = cacheStrategy;
    }

    /**
     * Получает настройки, которые были скачаны ранее, и сохранены в кэше при каких-либо предыдущих вызовах таски
     * или настройки по умолчанию, если кэш не был найден.
     * Таска выполняется синхронно.
     */
    public static ServerSettings getSettingsInCacheOrDefault() {
        // The no-argument execute runs on AsyncTask's own default executor, not the shared pool.
        // get() blocks the calling thread until doInBackground finishes. Because CACHE_OR_DEFAULT
        // skips the network, the connection is never used here.
        GetServerSettingsTask task = new GetServerSettingsTask(App.get().getDirectConnection(), CacheStrategy.CACHE_OR_DEFAULT);
        try {
            SettingsTaskResult result = task.execute().get();
            return result.getSettings();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // An interruption or a failure inside the task falls back to the defaults instead of
            // propagating.
            return settingsDefault;
        }
    }

    private boolean isCacheActual() {
        // Integer division counts whole minutes. Example: a copy stored 10 min 59 s ago gives 10
        // and passes; one stored 11 min ago gives 11 and fails. With no stored time the base is
        // the epoch, so the count is huge and the copy is treated as stale.
        int nowMinutes = (int) ((new Date().getTime() - lastTimeCached.getTime()) / (1000 * 60));
        Logger.d("mylog Server settings: minutes passed from last time: " + nowMinutes);
        return (nowMinutes <= CACHED_INTERVAL_MIN);
    }

    @Override
    protected SettingsTaskResult doInBackground() {
        Logger.d("mylog GetServerSettingsTask STARTED");

        if (cacheStrategy == CacheStrategy.CACHE_OR_DEFAULT) {
            Logger.d("mylog Server settings: USING CACHE_OR-DEFAULT");
            ServerSettings cached = getCachedSettings();
            return new SettingsTaskResult(null, cached == null ? settingsDefault : cached);
        }

        // Freshness is checked before reading. A missing or unreadable copy falls through to the
        // download even when it is fresh.
        if ((cacheStrategy == CacheStrategy.PREFER_CACHE) && isCacheActual()) {
            ServerSettings cached = getCachedSettings();
            if (cached != null) {
                Logger.d("mylog Server settings: USING CACHE");
                return new SettingsTaskResult(null, cached);
            }
        }

        Logger.d("mylog Server settings: NOT CACHED");

        try {
            // The preference "settings_url" overrides the built-in address.
            HttpResponse response = connection.executeGetRequest(App.get().prefs().getString("settings_url", SETTINGS_PATH));
            String settingsDcr = MainActivity.convertStreamToString(response.getEntity().getContent(), "UTF-8");
            String settingsJson = dcr.deserialize(settingsDcr);
            ServerSettings settings = App.getGson().fromJson(settingsJson, ServerSettings.class);
            // The raw text is stored, not the JSON, so getCachedSettings must run it through dcr
            // again. It is written only after deserializing and parsing return without throwing,
            // so text that fails there never replaces the stored copy.
            updateCache(settingsDcr);

            return new SettingsTaskResult(null, settings);

        } catch (Exception e) {
            Logger.e(e, e.toString());
            Analyst.getInstance().logEvent("GetServerSettingsTask: ERROR",
                    new JsonBuilder().put("info", e.toString()).build());
            // Any failure yields the defaults plus a generic IOException. The original cause
            // reaches only the log and the analytics event.
            return new SettingsTaskResult(new IOException("Error while getting data"), settingsDefault);
        }
    }

    /**
     * Updates the in-memory time and the stored time together, so a later isCacheActual on this
     * instance sees the new time without rereading preferences. apply writes to disk
     * asynchronously.
     */
    private void updateCache(String newString) {
        SharedPreferences.Editor editor = App.get().prefs().edit();
        editor.putString(SETTINGS_CACHE_KEY, newString);
        lastTimeCached = new Date();
        editor.putLong(SETTINGS_CACHE_TIME_KEY, lastTimeCached.getTime());
        editor.apply();
    }

    /**
     * Only the text is removed and the stored time stays. getCachedSettings then returns null, so
     * PREFER_CACHE downloads and CACHE_OR_DEFAULT returns the defaults.
     */
    public static void clearCache() {
        SharedPreferences.Editor editor = App.get().prefs().edit();
        editor.remove(SETTINGS_CACHE_KEY);
        editor.apply();
    }

    /**
     * Returns null for a missing or empty entry and for any deserialize or parse error. Callers
     * treat null as "no cache".
     */
    private ServerSettings getCachedSettings() {
        String settingsDcr = App.get().prefs().getString(SETTINGS_CACHE_KEY, "");

        if (settingsDcr == null || settingsDcr.equals("")) {
            return null;
        }

        try {
            String settingsJson = dcr.deserialize(settingsDcr);
            return App.getGson().fromJson(settingsJson, ServerSettings.class);
        } catch (Exception e) {
            Logger.e(e, e.toString());
            return null;
        }
    }
}
