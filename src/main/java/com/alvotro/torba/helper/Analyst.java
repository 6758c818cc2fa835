/*
 * Holds one eagerly created facade that forwards events to whichever analytics implementation was
 * installed last.
 */
package com.alvotro.torba.helper;

import org.json.JSONObject;

public class Analyst {
    private static final Analyst ourInstance = new Analyst();

    public static Analyst getInstance() {
        return ourInstance;
    }

    private AnalyticInterface impl;

    private Analyst() {
    }

    /**
     * Must be called before either logEvent, since both delegate to impl; installing an
     * implementation also runs its init.
     */
    public void initWithImpl(AnalyticInterface impl) {
        this.impl = impl;
        this.impl.init();
    }

    public void logEvent(String event, JSONObject value) {
        this.impl.logEvent(event, value);
    }

    public void logEvent(String event) {
        this.logEvent(event, null);
    }
}
