/*
 * Tags each request's context with an id the first time the request passes. Forum paths get the
 * next number from the shared counter and are logged. Other paths get -1, which silences
 * BaseHandler.log for that request.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.util.Map;

public class LoggerHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.getPath() != null && uri.getPath().contains("/forum/")) {
            if (getRequestContext().getRequestId() == null) {
                // Example: with the counter at 1, the first forum request gets id 1 and leaves the
                // counter at 2.
                getRequestContext().setRequestId(String.valueOf(requestId++));
            }
            log("Request for url: " + uri + " intercepted, method: " + httpMethod);
        } else {
            if (getRequestContext().getRequestId() == null) {
                getRequestContext().setRequestId(String.valueOf(-1));
            }
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }
}
