package com.alvotro.torba.network.conn;

import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.Rutracker;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.network.config.IConfigurable;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;

import java.io.IOException;
import java.util.Map;

/**
 * Sends requests straight to their address with the client and request settings of the applied
 * config. Redirects are not followed, so callers see a 302 themselves.
 */
public class Connection implements IConnection, IConfigurable {
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.87 Safari/537.36";

    protected Config config;

    @Override
    public void applyConfig(Config config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void onConfigChanged() {
    }

    protected void assertConfigForNull() throws IOException {
        if (config == null) throw new IOException("Config must not be NULL");
    }

    @Override
    public HttpResponse executeGetRequest(String uri) throws IOException {
        return execute(new HttpGet(uri), null);
    }

    /**
     * GET when params is null, otherwise POST with params as the body.
     */
    @Override
    public HttpResponse executeRequest(String uri, Map<String, String> additionalHeaders, HttpEntity params) throws IOException {
        if (params == null) return execute(new HttpGet(uri), additionalHeaders);
        HttpPost post = new HttpPost(uri);
        post.setEntity(params);
        return execute(post, additionalHeaders);
    }

    @Override
    public HttpResponse executeRequestMultipart(String uri, HttpEntity params) throws IOException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(params);
        return execute(post, null);
    }

    private HttpResponse execute(HttpRequestBase request, Map<String, String> additionalHeaders) throws IOException {
        assertConfigForNull();
        RequestConfig.Builder requestConfigBuilder = config.getRequestConfigBuilder();
        // Remote and auto configs have no builders until a working target was found.
        if (requestConfigBuilder == null) throw new IOException("Connection is not configured: " + config.getTypeName());
        request.setConfig(requestConfigBuilder.setRedirectsEnabled(false).build());

        request.setHeader("User-Agent", USER_AGENT);
        // The session cookie goes only to the site itself.
        String cookie = CookieManager.get();
        if (!cookie.isEmpty() && Rutracker.isRutracker(request.getURI().toString())) {
            request.setHeader("Cookie", cookie);
        }
        // Caller headers go in last and replace defaults of the same name; "ajax-data" is the
        // request body (see RequestHandler), not a header.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                if (!"ajax-data".equals(header.getKey())) request.setHeader(header.getKey(), header.getValue());
            }
        }
        return config.getHttpClientBuilder().build().execute(request, HttpClientContext.create());
    }
}
