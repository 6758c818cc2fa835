/*
 * Checks whether a target address (or a configured mirror of it) and a reference address answer
 * over HTTP, using the connection held by the current Config. Each ping issues a GET and takes its
 * status code. For the target it also runs the parser's body check, and a failed check or any
 * exception becomes -1. setConfig must be called before pinging, because pingTarget reads the
 * mirror and pingAddr reads the connection from it. Each result can be sent to a Reporter, or to
 * Logger when no Reporter is set.
 */
package com.alvotro.torba.helper;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

public class Pinger {

    private final String targetAddr, referenceAddr;

    private Config config;
    private Reporter reporter;
    private boolean logEnabled;

    private static final ContentParser parser = new ContentParser();

    public Pinger(String targetAddr, String referenceAddr) {
        this.targetAddr = targetAddr;
        this.referenceAddr = referenceAddr;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public void setConfig(Config config) {
        this.config = config;
        config.apply();
    }

    public int pingTarget() {
        // An empty mirror string means no mirror: mirror "" pings targetAddr, and any other value
        // is pinged in its place.
        String loadAddr = config.getMirror().isEmpty() ? targetAddr : config.getMirror();

        return pingAddr(loadAddr);
    }

    public int pingReference() {
        return pingAddr(referenceAddr);
    }

    public boolean isTargetAvailable() {
        int code = pingTarget();

        return isCodeValid(code);
    }

    public boolean isReferenceAvailable() {
        int code = pingReference();

        return isCodeValid(code);
    }

    private int pingAddr(String addr) {
        int code;
        String log;

        try {
            HttpResponse resp = config.getConnection().executeGetRequest(addr);
            code = resp.getStatusLine().getStatusCode();

            String body = MainActivity.convertStreamToString(resp.getEntity().getContent());
            // The body check depends on equality with targetAddr, so a mirror address loaded by
            // pingTarget skips it unless it is the same string.
            if (addr.equals(targetAddr) && !parser.checkForRutracker(body)) {
                code = -1;
            }

            log = String.valueOf(code);
        } catch (Exception e) {
            code = -1;
            log = e.toString();
            e.printStackTrace();
        }

        if (logEnabled) {
            log(addr, log);
        }

        return code;
    }

    private void log(String addr, String resp) {
        String configType = config != null ? config.getTypeName() : "";

        if (reporter != null) {
            reporter.onLog(addr, configType, resp);
        } else {
            Logger.d("Pinger log" + "\n  url: " + addr
                    + "\n  config: " + configType
                    + "\n  resp code: " + resp);
        }
    }

    /**
     * Accepts 200 through 301 inclusive: 200 and 301 pass, while 302, 404 and the -1 failure
     * marker do not.
     */
    private boolean isCodeValid(int code) {
        return code >= 200 && code <= 301;
    }

    public interface Reporter {
        void onLog(String addr, String config, String code);
    }
}
