/*
 * Returns a new plain Connection on every call, with no relay URL.
 */
package com.alvotro.torba.network.conn;

public class DirectConnectionFactory implements ConnectionFactory {

    @Override
    public Connection createConnection() {
        return new Connection();
    }
}
