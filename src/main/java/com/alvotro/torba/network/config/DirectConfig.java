/*
 * Builds HTTP client and request settings for reaching the target directly. The client uses a
 * pooling connection manager with a plain socket factory for http and the app's SSL factory for
 * https. The request settings apply the inherited timeoutMs.
 */
package com.alvotro.torba.network.config;

import com.alvotro.torba.App;
import com.alvotro.torba.network.conn.ConnectionFactory;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

public class DirectConfig extends Config {

    @SuppressWarnings("unused")
    public DirectConfig() {
        super();
    }

    public DirectConfig(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    @Override
    public HttpClientBuilder getHttpClientBuilder() {
        // Each call makes a new registry and pool, so clients built from separate calls share no
        // connections.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", new PlainConnectionSocketFactory())
                .register("https", App.getSslProcessor().buildSslConnectionSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        return HttpClients.custom().setConnectionManager(connMgr);
    }

    @Override
    public RequestConfig.Builder getRequestConfigBuilder() {
        // All three timeouts take the same value, and each limits its own phase: with 10000, a
        // slow connect and a slow read may each last up to ten seconds.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutMs)
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs);
    }

    @Override
    public String getTypeName() {
        return "direct";
    }

    @Override
    void prepare() {
    }
}
