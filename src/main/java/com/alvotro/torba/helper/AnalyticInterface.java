/*
 * Contract for an analytics backend: one-time setup, then named events with a payload that callers
 * may pass as null.
 */
package com.alvotro.torba.helper;

import org.json.JSONObject;

public interface AnalyticInterface {
    void init();

    void logEvent(String event, JSONObject value);
}
