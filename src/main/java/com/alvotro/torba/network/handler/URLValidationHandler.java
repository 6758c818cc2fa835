/*
 * Filters requests. URIs without a host, or outside Rutracker.isRutracker, end with null. Favicon
 * requests get an empty icon response, and only the rest continue to the next handler.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.network.Rutracker;

import java.io.IOException;
import java.util.Map;

public class URLValidationHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.getHost() == null) {
            return null;
        }

        if (!Rutracker.isRutracker(uri)) {
            return null;
        }

        if (uri.toString().contains("favicon")) {
            return new WebResourceResponse("image/x-icon", "UTF-8", null);
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }
}
