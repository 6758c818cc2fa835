/*
 * Picks a working proxy from a settings list and forwards the client builder, request builder and
 * mirror to the ProxyConfig built for it. prepare reads the proxies from preset ServerSettings or
 * from a blocking settings task. It pings each proxy in list order and keeps the first reachable
 * one. With none chosen, the builders return null. getConnection is not overridden, so the
 * connection is Config's own.
 */
package com.alvotro.torba.network.config;

import com.orhanobut.logger.Logger;
import com.alvotro.dcr.ProxyInfo;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.App;
import com.alvotro.torba.tasks.GetServerSettingsTask;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutionException;

public class RemoteProxyConfig extends Config {
    private final GetServerSettingsTask settingsTask;
    private ProxyConfig currConfig;
    private ServerSettings serverSettings;

    public RemoteProxyConfig(GetServerSettingsTask settingsTask) {
        this.settingsTask = settingsTask;
    }

    public RemoteProxyConfig(ServerSettings settings) {
        // As on the no-arg path, a default settings task is built but goes unused once settings
        // are preset.
        this();
        this.serverSettings = settings;
    }

    public RemoteProxyConfig() {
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
        if (applied) {
            return;
        }
        try {
            // Preset settings come first; otherwise get() blocks the calling thread until the task
            // returns.
            final ServerSettings ss = serverSettings != null ? serverSettings : settingsTask.execute().get().getSettings();
            for (ProxyInfo pi: ss.getProxies()) {
                Logger.d("mylog ProxyInfo: " + pi);
                ProxyConfig pc = new ProxyConfig(pi);
                // Copying the mirror first means the ping checks each proxy against the same
                // mirror that the chosen config keeps.
                pc.setMirror(mirror);
                App.getPinger().setConfig(pc);
                // Stops at the first reachable proxy. If none answers, currConfig stays null.
                if (App.getPinger().isTargetAvailable()) {
                    currConfig = pc;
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
        currConfig = (ProxyConfig) in.readObject();
    }

    public ProxyConfig getCurrentConfig() {
        return currConfig;
    }

    @Override
    public String getTypeName() {
        return "remote_proxy";
    }
}
