/*
 * Forwards every request unchanged to the handler from getBaseHandler and returns its response as
 * is, without reading or changing anything.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Map;

public class CacheUpdateHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(final Uri url, final String method, final Map<String, String> headers) throws IOException {
        return getBaseHandler().exec(url, method, headers);
    }
}
