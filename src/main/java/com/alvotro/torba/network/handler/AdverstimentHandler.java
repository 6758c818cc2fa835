/*
 * Blocks some URLs in a handler chain. Advertisement URLs, as judged by Rutracker.isAdvertisment,
 * and Cloudflare analytics or challenge script URLs get an empty JavaScript response. Every other
 * URL passes unchanged to the next handler.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.network.Rutracker;

import java.io.IOException;
import java.util.Map;

public class AdverstimentHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (Rutracker.isAdvertisment(uri)) {
            log("Not fetching advertisment, url: " + uri);
            // A null data stream gives the page an empty script body in place of a network fetch.
            return new WebResourceResponse("text/javascript", "UTF-8", null);
        }

        if (uri.toString().contains("cdn-cgi/rum")
            || uri.toString().contains("cdn-cgi/challenge-platform")
            || uri.toString().contains("cloudflare-static")) {
            log("Not fetching Cloudflare-tracker, url: " + uri);
            return new WebResourceResponse("text/javascript", "UTF-8", null);
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
