/*
 * Supplies the HTTP client and request settings for sending requests through a local Tor instance.
 * prepare() blocks on the launcher until Tor reports a port, then records the loopback address
 * with that port as proxy info. getHttpClientBuilder routes http and https through socket
 * factories built from the inherited address, port and timeout. onRequestResult clears the
 * inherited applied flag unless the device is offline.
 */
package com.alvotro.torba.network.config;

import com.alvotro.dcr.ProxyInfo;
import com.alvotro.torba.App;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.network.apache.MyConnectionSocketFactory;
import com.alvotro.torba.network.apache.MySSLConnectionSocketFactory;
import com.alvotro.torba.network.tor.TorLauncher;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.ssl.SSLContexts;

import java.io.IOException;

public class TorProxyConfig extends ProxyConfig {
    private final TorLauncher tor;

    public TorProxyConfig() {
        this(App.get().getTorLauncher());
    }

    public TorProxyConfig(TorLauncher tor) {
        this.tor = tor;
    }

    @Override
    public HttpClientBuilder getHttpClientBuilder() {
        SockInfo sockInfo = new SockInfo(getAddress(), getPort(), getTimeoutMills());

        // Both schemes share one SockInfo; https also wraps its sockets with the system default
        // SSL context.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new MyConnectionSocketFactory(sockInfo))
                .register("https", new MySSLConnectionSocketFactory(SSLContexts.createSystemDefault(), sockInfo))
                .build();
        // A request with any scheme other than http or https finds no factory in this registry.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        // Each call builds a new registry and pool; only the connection manager is set here, and
        // timeouts come from getRequestConfigBuilder.
        return HttpClients.custom()
                .setConnectionManager(connectionManager);
    }

    @Override
    public RequestConfig.Builder getRequestConfigBuilder() {
        // One timeoutMs bounds waiting for a pooled connection, connecting and each socket read,
        // so with 30000 a stalled read fails after 30 s whatever the connect took.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutMs)
                .setConnectTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs);
    }

    @Override
    public String getTypeName() {
        return "tor_proxy";
    }

    // reset the applied state only while the network is available
    @Override
    public synchronized void onRequestResult(IOException ioException) {
        if (!Utils.isNetworkAvailable(App.get())) {
            return;
        }

        // The argument is not examined, so any result clears the flag, including a null exception.
        applied = false;
    }

    // run tor service, init connection info
    @Override
    void prepare() {
        try {
            // Blocks for up to TorService.TIMEOUT_MILLIS (90 000 ms). 0 (no service bound) and -1
            // (the lookup failed) mean Tor is not running.
            int port = tor.startBlocking();
            if (port <= 0) throw new IOException("Tor is not running, port: " + port);
            setProxyInfo(new ProxyInfo(ProxyInfo.ProxyType.TYPE_HTTP, "127.0.0.1", port));
        } catch (Exception throwable) {
            // Thrown on, so apply() leaves the config not applied and the request fails with this.
            throw new IllegalStateException("TorProxyConfig exception: " + throwable.toString(), throwable);
        }

    }
}
