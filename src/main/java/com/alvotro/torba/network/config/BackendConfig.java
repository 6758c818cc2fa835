/*
 * A DirectConfig whose connection is a BackendConnection for a given server URL, reported with
 * type name "server".
 */
package com.alvotro.torba.network.config;

import com.alvotro.torba.network.conn.BackendConnection;
import com.alvotro.torba.network.conn.BackendConnectionFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BackendConfig extends DirectConfig {

    public BackendConfig(String serverUrl) {
        super(new BackendConnectionFactory(serverUrl));
    }

    public BackendConfig() {
        super();
    }

    public String getServerUrl() {
        // Reads the URL back from the connection, so it throws ClassCastException if the
        // connection is not a BackendConnection.
        return ((BackendConnection) getConnection()).getServerUrl();
    }

    @Override
    public String getTypeName() {
        return "server";
    }

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        super.writeExternal(oo);
        oo.writeObject(getServerUrl());

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The URL is read after the base fields, matching writeExternal, and a new connection is
        // built from it and bound to this config.
        String url = (String)in.readObject();
        onUpdatedServerUrl(url);
    }

    private void onUpdatedServerUrl(String url) {
        conn = new BackendConnectionFactory(url).createConnection();
        conn.applyConfig(this);
    }

}
