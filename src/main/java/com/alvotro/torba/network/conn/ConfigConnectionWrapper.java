/*
 * Acts as a connection that delegates to whichever Config the shared preferences select.
 * onConfigChanged rebuilds that config from the "conn_type" preference. Each request method
 * applies the config on first use and forwards the call to the config's own connection. Any
 * IOException is reported to the config and then rethrown.
 */
package com.alvotro.torba.network.conn;

import android.content.SharedPreferences;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.network.config.ConfigFactory;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.util.Map;

public class ConfigConnectionWrapper implements IConnection {
    /**
     * One shared instance is thrown whenever no config exists.
     */
    private static final IOException ERROR_NULL_CONFIG = new IOException("Config must not be NULL");

    private final SharedPreferences prefs;

    protected Config currentConfig;

    public ConfigConnectionWrapper(SharedPreferences prefs) {
        this.prefs = prefs;
        // Runs at construction, so currentConfig is set before the first request unless creation
        // fails.
        onConfigChanged();
    }

    @Override
    public Config getConfig() {
        return currentConfig;
    }

    @Override
    public void onConfigChanged() {
        // A missing preference selects "auto".
        ConfigFactory cf = new ConfigFactory(prefs.getString("conn_type", "auto"));
        try {
            currentConfig = cf.createConfig();
            Logger.d("On config type changed: " + currentConfig.getTypeName());
        } catch(Throwable t) {
            t.printStackTrace();
            Logger.w("On config type changed: FAILED TO CHANGE CONFIG");
        }
    }

    @Override
    public HttpResponse executeRequest(String uri, Map<String, String> additionalHeaders, HttpEntity params) throws IOException {
        try {
            if (currentConfig == null) throw ERROR_NULL_CONFIG;
            // Applies only while isNotApplied holds, before the config's connection is used.
            if (currentConfig.isNotApplied()) currentConfig.apply();
            return currentConfig.getConnection().executeRequest(uri, additionalHeaders, params);
        } catch (IOException e) {
            // Only IOExceptions reach onRequestResult, and a null config is skipped because there
            // is nothing to notify.
            if (currentConfig != null) currentConfig.onRequestResult(e);
            throw e;
        }
    }

    @Override
    public HttpResponse executeGetRequest(String uri) throws IOException {
        try {
            if (currentConfig == null) throw ERROR_NULL_CONFIG;
            if (currentConfig.isNotApplied()) currentConfig.apply();
            return currentConfig.getConnection().executeGetRequest(uri);
        } catch (IOException e) {
            if (currentConfig != null) currentConfig.onRequestResult(e);
            throw e;
        }
    }

    @Override
    public HttpResponse executeRequestMultipart(String uri, HttpEntity params) throws IOException {
        try {
            if (currentConfig == null) throw ERROR_NULL_CONFIG;
            if (currentConfig.isNotApplied()) currentConfig.apply();
            return currentConfig.getConnection().executeRequestMultipart(uri, params);
        } catch (IOException e) {
            if (currentConfig != null) currentConfig.onRequestResult(e);
            throw e;
        }
    }

}
