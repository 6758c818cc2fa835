package com.alvotro.torba.network.config;

/**
 * Address of a SOCKS proxy and the timeout, in ms, for connecting and reading through it.
 */
public class SockInfo {
    private final String host;
    private final int port;
    private final int timeout;

    public SockInfo(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }
}
