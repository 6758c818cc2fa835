/*
 * Fluent wrapper that gathers string and int values into one JSONObject and hands it out.
 */
package com.alvotro.torba.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
    private JSONObject obj = new JSONObject();

    public JsonBuilder() {
    }

    public JsonBuilder put(String key, String value) {
        putValue(key, value);
        return this;
    }

    public JsonBuilder put(String key, int value) {
        putValue(key, value);
        return this;
    }

    /**
     * A JSONException from put is swallowed, so that key stays unset and chaining continues.
     */
    private void putValue(String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {

        }
    }

    public JSONObject build() {
        return obj;
    }
}
