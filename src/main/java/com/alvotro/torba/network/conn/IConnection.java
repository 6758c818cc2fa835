/*
 * Abstracts an HTTP client. It offers a plain GET, a request with caller-supplied headers and an
 * optional entity, and a multipart upload, each returning the raw HttpResponse. It also exposes
 * its Config and a hook to call after that configuration changes.
 */
package com.alvotro.torba.network.conn;

import com.alvotro.torba.network.config.Config;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.util.Map;

public interface IConnection {
    HttpResponse executeGetRequest(String requestUrl) throws IOException;

    HttpResponse executeRequest(String requestUrl, Map<String, String> request_headers, HttpEntity requestEntity) throws IOException;

    HttpResponse executeRequestMultipart(String requestUrl, HttpEntity entity) throws IOException;

    Config getConfig();

    void onConfigChanged();
}
