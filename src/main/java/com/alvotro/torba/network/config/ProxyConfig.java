/*
 * Extends the direct setup so that every request goes through one proxy host. The five proxy
 * fields come from the constructors, from a ProxyInfo or from readExternal. getHttpClientBuilder
 * adds login credentials on top of the direct client, and getRequestConfigBuilder adds the proxy
 * host to the direct timeouts. writeExternal and readExternal store these fields after the
 * parent's state.
 */
package com.alvotro.torba.network.config;

import com.alvotro.dcr.ProxyInfo;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ProxyConfig extends DirectConfig {
    /**
     * Stored and serialized, but not read when the client or request settings are built.
     */
    private ProxyInfo.ProxyType proxyType;
    private String address;
    private int port;
    private String login;
    private String pass;

    public ProxyConfig() {
        super();
    }

    /**
     * There is no explicit super call, so DirectConfig's no-arg constructor runs first.
     */
    public ProxyConfig(ProxyInfo.ProxyType proxyType, String address, int port, String login, String pass) {
        this.proxyType = proxyType;
        this.address = address;
        this.port = port;
        this.login = login;
        this.pass = pass;
    }

    public ProxyConfig(ProxyInfo proxyInfo) {
        this(
                proxyInfo.getProxyType(),
                proxyInfo.getAddress(),
                proxyInfo.getPort(),
                proxyInfo.getLogin(),
                proxyInfo.getPass());
    }

    /**
     * Overwrites all five fields in place, so builders called afterwards use the new proxy.
     */
    public void setProxyInfo(ProxyInfo pi) {
        this.proxyType = pi.getProxyType();
        this.address = pi.getAddress();
        this.port = pi.getPort();
        this.login = pi.getLogin();
        this.pass = pi.getPass();
    }

    @Override
    public HttpClientBuilder getHttpClientBuilder() {
        HttpClientBuilder httpClientBuilder = super.getHttpClientBuilder();
        // Credentials are set only for a non-empty login, and pass may still be null. They are
        // scoped to the proxy's address and port.
        if (login != null && !login.isEmpty()) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(address, port),
                    new UsernamePasswordCredentials(login, pass));
            httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
        return httpClientBuilder;
    }

    @Override
    public RequestConfig.Builder getRequestConfigBuilder() {
        // Returns null when no proxy is set, as after the no-arg constructor, where address is
        // null and port is 0.
        if (address == null || port <=0) {
            return null;
        }
        RequestConfig.Builder builder = super.getRequestConfigBuilder();
        // An HttpHost built from host and port alone uses the http scheme, whatever proxyType
        // holds.
        builder.setProxy(new HttpHost(address, port));
        return builder;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order must match readExternal exactly: parent state, proxyType, address, port
        // as an int, login, then pass. Reordering either side breaks reading of saved configs.
        super.writeExternal(out);
        out.writeObject(proxyType);
        out.writeObject(address);
        out.writeInt(port);
        out.writeObject(login);
        out.writeObject(pass);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        proxyType = (ProxyInfo.ProxyType) in.readObject();
        address = (String) in.readObject();
        port = in.readInt();
        login = (String) in.readObject();
        pass = (String) in.readObject();
    }

    public ProxyInfo.ProxyType getProxyType() {
        return proxyType;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }

    @Override
    public String getTypeName() {
        return "proxy";
    }
}
