/*
 * No-op AnalyticInterface implementation: init and logEvent accept calls and do nothing.
 */
package com.alvotro.torba.helper;

import org.json.JSONObject;

public class StubAnalyticImpl implements AnalyticInterface {
    @Override
    public void init() {
        // stub
    }

    @Override
    public void logEvent(String category, JSONObject analyticEventInfo) {
        // stub
    }
}
