/*
 * Supplies new Connection objects on demand, and implementations choose the kind.
 */
package com.alvotro.torba.network.conn;

public interface ConnectionFactory {
    Connection createConnection();
}
