/*
 * Serves two local stylesheets from the app assets at /custom.css and /night.css, the links that
 * ResponseHandler injects into pages. Every other path goes to the next handler.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Map;

public class CSSHandler extends BaseHandler {

    private final Context context;

    public CSSHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.getPath() != null && uri.getPath().equals("/custom.css")) {
            log("Adding custom css file...");
            try {
                // The asset stream is handed to the response unread.
                return new WebResourceResponse("text/css", "UTF-8", context.getAssets().open("rutracker.css"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the asset cannot be opened, the chain ends with null and the request is not
            // passed on to later handlers.
            return null;
        }

        if (uri.getPath() != null && uri.getPath().equals("/night.css")) {
            log("Adding night-mode css file...");
            try {
                return new WebResourceResponse("text/css", "UTF-8", context.getAssets().open("night_mode.css"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
