/*
 * Picks a working relay server from a server list and forwards client, request, connection and
 * mirror calls to the BackendConfig built for it. prepare takes the list from preset
 * ServerSettings or else from a settings task. It probes each entry through the app pinger and
 * keeps the first reachable one in currConfig. Until one is found, the builders return null and
 * the connection and mirror fall back to Config's own. Only currConfig is serialized.
 */
package com.alvotro.torba.network.config;

import com.orhanobut.logger.Logger;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.App;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.tasks.GetServerSettingsTask;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutionException;

public class RemoteBackendConfig extends Config {
    /**
     * Used only when no preset serverSettings are given.
     */
    private final GetServerSettingsTask settingsTask;
    private BackendConfig currConfig;
    private ServerSettings serverSettings;

    public RemoteBackendConfig(GetServerSettingsTask settingsTask) {
        this.settingsTask = settingsTask;
    }

    public RemoteBackendConfig(ServerSettings settings) {
        // Chains to the no-arg constructor, so a default settings task is still built even though
        // the preset settings take its place.
        this();
        this.serverSettings = settings;
    }

    public RemoteBackendConfig() {
        this(new GetServerSettingsTask(App.get().getDirectConnection(), GetServerSettingsTask.CacheStrategy.PREFER_CACHE));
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
        // Skips the probe when the inherited applied flag is already set.
        if (applied) {
            return;
        }
        try {
            // get() blocks the calling thread until the task finishes.
            final ServerSettings ss = serverSettings != null ? serverSettings : settingsTask.execute().get().getSettings();
            for (String s: ss.getServers()) {
                // Entries that start with "[r]" are never tried.
                if (s.startsWith("[r]")) continue;
                if (!s.startsWith("http")) {
                    s = "http://" + s;
                }
                BackendConfig cfg = new BackendConfig(s);
                // The mirror is copied before the ping, so the probe and the chosen config share
                // it.
                cfg.setMirror(mirror);
                App.getPinger().setConfig(cfg);
                // The first reachable server wins. If none answers, currConfig stays null and the
                // pinger is left set to the last server tried.
                if (App.getPinger().isTargetAvailable()) {
                    currConfig = cfg;
                    break;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            Logger.e(e, e.toString());
        }
    }

    @Override
    public String getMirror() {
        if (currConfig == null) {
            return super.getMirror();
        }
        return currConfig.getMirror();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(currConfig);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        currConfig = (BackendConfig) in.readObject();
    }

    @Override
    public IConnection getConnection() {
        return currConfig == null ? super.getConnection() : currConfig.getConnection();
    }

    public BackendConfig getCurrentConfig() {
        return currConfig;
    }

    @Override
    public String getTypeName() {
        return "remote_server";
    }
}
