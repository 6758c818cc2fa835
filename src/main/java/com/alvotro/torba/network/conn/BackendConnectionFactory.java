/*
 * Creates a new BackendConnection on every call, bound to the relay URL given at construction.
 */
package com.alvotro.torba.network.conn;

public class BackendConnectionFactory implements ConnectionFactory {
    private final String url;

    public BackendConnectionFactory(String url) {
        this.url = url;
    }

    @Override
    public Connection createConnection() {
        return new BackendConnection(url);
    }
}
