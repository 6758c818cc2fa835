/*
 * Inserts a Content-Security-Policy meta tag with upgrade-insecure-requests into the stored
 * response body, then passes the request on. It needs a body set by an earlier handler.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Map;

public class FixContentSecurePolicyHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {
        String responseBody = getRequestContext().getResponseBody();
        String policy = "<meta http-equiv=\"Content-Security-Policy\" content=\"upgrade-insecure-requests\">";
        // Matches only the exact text <head>, so a head tag with attributes gets no policy; every
        // exact match gets one.
        responseBody = responseBody.replace("<head>", "<head>\n\n" + policy);
        getRequestContext().setResponseBody(responseBody);
        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
