/*
 * Base for network configurations: each owns a Connection from a ConnectionFactory, bound to the
 * config in the constructor, plus a timeout, a mirror string and an applied flag. apply runs the
 * subclass's prepare, binds the connection again and sets the flag; callers use isNotApplied and
 * markNotApplied to decide when to apply again. Only the flag and the mirror are serialized.
 */
package com.alvotro.torba.network.config;

import com.alvotro.torba.network.conn.Connection;
import com.alvotro.torba.network.conn.ConnectionFactory;
import com.alvotro.torba.network.conn.DirectConnectionFactory;
import com.alvotro.torba.network.conn.IConnection;

import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class Config implements Externalizable {

    public static final int CONNECTION_TIMEOUT_MS = 10000;

    /**
     * Connection timeout
     */
    int timeoutMs = CONNECTION_TIMEOUT_MS;
    /**
     * Read and written only in the synchronized apply, isNotApplied and markNotApplied, so all
     * access shares this object's monitor.
     */
    boolean applied = false;
    String mirror = "";

    public String getMirror() {
        return mirror;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }

    Connection conn;

    public Config() {
        this(new DirectConnectionFactory());
    }

    public Config(ConnectionFactory connectionFactory) {
        conn = connectionFactory.createConnection();
        conn.applyConfig(this);
    }

    public void setTimeoutMills(int value) {
        timeoutMs = value;
    }

    public IConnection getConnection() {
        return conn;
    }

    /**
     * @return timeout in msec.
     */
    public int getTimeoutMills() {
        return timeoutMs;
    }

    abstract void prepare();

    public abstract HttpClientBuilder getHttpClientBuilder();

    public abstract RequestConfig.Builder getRequestConfigBuilder();

    /**
     * Prepares the configuration and applies it to the connection.
     */
    public synchronized void apply() {
        // If prepare throws, applied stays false and the connection is not bound again.
        prepare();
        conn.applyConfig(this);
        applied = true;
    }

    public synchronized boolean isNotApplied() {
        return !applied;
    }

    public synchronized void markNotApplied() {
        applied = false;
    }

    /**
     * Receives the outcome of a request; the base class ignores it and AutoConfig overrides it.
     */
    public void onRequestResult(IOException error) { }

    public abstract String getTypeName();

    @Override
    public void writeExternal(ObjectOutput oo) throws IOException {
        // timeoutMs and conn are not written, so a deserialized config has the default 10000 ms
        // timeout and the connection made by its no-arg constructor.
        oo.writeBoolean(applied);
        oo.writeObject(mirror);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        applied = in.readBoolean();
        mirror = (String)in.readObject();
    }
}
