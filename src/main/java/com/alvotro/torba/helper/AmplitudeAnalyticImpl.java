/*
 * Sends analytics events to Amplitude through its shared client. The constructor only stores the
 * context, application and key. init must run first, to initialize the client and turn on
 * foreground tracking.
 */
package com.alvotro.torba.helper;

import android.app.Application;
import android.content.Context;

import com.amplitude.api.Amplitude;

import org.json.JSONObject;

public class AmplitudeAnalyticImpl implements AnalyticInterface {
    private Context ctx;
    private Application app;
    private String key;

    public AmplitudeAnalyticImpl(Context ctx, Application app, String key) {
        this.ctx = ctx;
        this.app = app;
        this.key = key;
    }

    @Override
    public void init() {
        Amplitude.getInstance().initialize(ctx, key).enableForegroundTracking(app);
    }

    @Override
    public void logEvent(String event, JSONObject value) {
        // A null payload falls back to the overload that takes only the event name.
        if (value == null) {
            Amplitude.getInstance().logEvent(event);
        } else {
            Amplitude.getInstance().logEvent(event, value);
        }
    }
}
