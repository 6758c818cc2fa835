/*
 * Selects a working network Config at runtime and forwards builders, type name, mirror and
 * connection to it. prepare, run through Config.apply, first reuses a config saved in the
 * StateStore. Otherwise it fetches ServerSettings, builds a ConfigFactory for each enabled type in
 * ascending order, and tries every factory with every mirror until the pinger reports the target
 * reachable, then saves that choice. onRequestResult marks the config unapplied and, except for a
 * Tor proxy, clears the saved choice. getConnection also starts a background reconfiguration at
 * most once per ten minutes.
 */
package com.alvotro.torba.network.config;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.orhanobut.logger.Logger;
import com.alvotro.dcr.ConfigType;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.App;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.alvotro.torba.tasks.ReconfigAutoConnectionTask;
import com.alvotro.torba.tasks.result.SettingsTaskResult;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;

public class AutoConfig extends Config {

    private static final int UPDATE_INTERVAL_MSEC = 10 * 60 * 1000;  // 10 min
    /**
     * Starting one interval in the past lets the first getConnection start a reconfiguration at
     * once unless prepare has reset the stamp; being static, the throttle is shared by all
     * instances.
     */
    private static long lastReconfigTimestamp = System.currentTimeMillis() - UPDATE_INTERVAL_MSEC;
    public static final String MIRROR_AUTO_KEY = "mirror_auto";

    private GetServerSettingsTask settingsTask;
    private StateStore stateStore;
    /**
     * Null until prepare loads or picks a config; while null, the getters return null, "unknown"
     * or the base class values.
     */
    private Config currConfig;

    public interface StateStore {
        boolean isExists();
        void save(Config config);
        Config load();

        void clear();
    }

    public AutoConfig(GetServerSettingsTask settingsTask, StateStore stateStore) {
        super();
        this.settingsTask = settingsTask;
        this.stateStore = stateStore;
    }

    public AutoConfig() {
        super();
    }

    @Override
    public HttpClientBuilder getHttpClientBuilder() {
        return currConfig == null ? null : currConfig.getHttpClientBuilder();
    }

    @Override
    public RequestConfig.Builder getRequestConfigBuilder() {
        return currConfig == null ? null : currConfig.getRequestConfigBuilder();
    }

    @Override
    void prepare() {
        // A saved choice is reused without pinging; it is prepared and its mirror copied to
        // preferences.
        if (stateStore.isExists()) {
            currConfig = stateStore.load();
            currConfig.prepare();
            saveMirrorInPrefs(currConfig.getMirror());
            return;
        }

        lastReconfigTimestamp = System.currentTimeMillis();  // to prevent call of startReconfigAutoconnection() at getConnection()

        ArrayList<ConfigFactory> factories = new ArrayList<>();

        // If the fetch throws, these defaults remain and factories stays empty, so no config is
        // tried.
        ServerSettings settings = ServerSettings.createDefaultSettings();

        try {
            // A task runs only once: a later search (after onRequestResult) loads the settings anew.
            if (settingsTask.getStatus() != AsyncTask.Status.PENDING) {
                // Executing an AsyncTask that already ran throws IllegalStateException, so a fresh
                // task with the same connection and cache strategy replaces it.
                settingsTask = new GetServerSettingsTask(App.get().getDirectConnection(),
                        GetServerSettingsTask.CacheStrategy.PREFER_CACHE);
            }
            // execute().get() blocks the calling thread until the task finishes.
            SettingsTaskResult settingsTaskResult =
                    settingsTask.execute().get();
            settings = settingsTaskResult.getSettings();
            ArrayList<ConfigType> configTypes = new ArrayList<>(settings.getConfigs());
            if (settings.getConfigs().size() > 0) {
                // Ascending by getOrder: types with orders 3, 1, 2 are tried as 1, 2, 3.
                Collections.sort(configTypes,
                        (type1, type2) ->
                                Integer.compare(type1.getOrder(), type2.getOrder()));
            }
            for (ConfigType configType : configTypes) {
                Logger.d("mylog AutoConf, configName = " +
                        configType.getName() +
                        ", order = " + configType.getOrder());
                // Disabled types are still logged but get no factory.
                if (!configType.isEnabled()) continue;
                factories.add(new ConfigFactory(configType, settings));
            }
        } catch (Exception e) {
            Logger.e("AutoConfig ERROR: " + e);
            e.printStackTrace();
        }

        // Factories are outer and mirrors inner: factories A, B with mirrors m1, m2 are tried as
        // A/m1, A/m2, B/m1, B/m2.
        for (ConfigFactory configFactory : factories) {
            try {
                for (String mirror : settings.getMirrors()) {
                    Config config = configFactory.createConfig();
                    config.setMirror(mirror);
                    // Set before the ping, so when no candidate succeeds currConfig is left as the
                    // last one tried.
                    currConfig = config;
                    // The pinger tests reachability through this candidate config.
                    App.getPinger().setConfig(config);
                    if (App.getPinger().isTargetAvailable()) {
                        currConfig = config;
                        // also save state
                        stateStore.save(config);
                        saveMirrorInPrefs(mirror);
                        return;
                    }
                }

            } catch (Exception e) {
                // An exception skips this factory's remaining mirrors and moves on to the next
                // factory.
                Logger.e("AutoConfig ERROR: " + e);
                e.printStackTrace();
            }
        }
    }

    private void log(String to_log) {
        Logger.d("mylog AutoConf, " + to_log);
    }

    @Override
    public String getTypeName() {
        return currConfig == null ? "unknown" : currConfig.getTypeName();
    }

    @Override
    public synchronized void onRequestResult(IOException error) {
        // Without network nothing changes, since the failure says nothing about the config; the
        // error argument itself is not inspected.
        if (!Utils.isNetworkAvailable(App.get())) return;

        // For a Tor proxy the saved state is kept, so the next apply reloads the same config
        // instead of searching.
        if (currConfig != null && currConfig.getTypeName().equals("tor_proxy")) {
            markNotApplied();
            return;
        }

        // Clearing the saved choice makes the next prepare run the full search.
        stateStore.clear();

        markNotApplied();
    }

    public Config getCurrentConfig() {
        return currConfig;
    }

    public void setCurrentConfig(Config config) {
        currConfig = config;
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // Base fields first, then the current config: the order readExternal reads them back in.
        super.writeExternal(oo);
        oo.writeObject(currConfig);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        currConfig = (Config) in.readObject();
    }

    public StateStore getStateStore() {
        return stateStore;
    }

    @Override
    public IConnection getConnection() {
        // Before any config is chosen, the base class connection is returned and no
        // reconfiguration starts.
        if (currConfig == null) return super.getConnection();
        startReconfigAutoConnection();
        return currConfig.getConnection();
    }

    @Override
    public String getMirror() {
        return currConfig == null ? super.getMirror() : currConfig.getMirror();
    }

    private void saveMirrorInPrefs(String mirror) {
        SharedPreferences.Editor edit = App
                .get().prefs().edit();
        edit.putString(MIRROR_AUTO_KEY, mirror);
        // SharedPreferences apply commits in memory at once and writes to disk asynchronously.
        edit.apply();
    }

    private void startReconfigAutoConnection() {
        // Throttle: with the last stamp at 0, a call at 5 minutes returns, and one at 10 minutes
        // (600000 ms) or later resets the stamp and starts the task.
        if (System.currentTimeMillis() - lastReconfigTimestamp < UPDATE_INTERVAL_MSEC) return;
        lastReconfigTimestamp = System.currentTimeMillis();
        ReconfigAutoConnectionTask reconfigTask = new ReconfigAutoConnectionTask(this);
        // The task gets an empty callback, so its result is not used here.
        reconfigTask.execute((taskResult -> {
        }));
    }


}
