/*
 * Extends the library's SSL socket factory so that each instance pairs the given SSLContext with
 * one hostname verifier, created once and shared by all instances.
 */
package com.alvotro.torba.network.apache;

import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CustomSSLConnectionSocketFactory extends SSLConnectionSocketFactory {

    /**
     * Shared by every instance of this factory; the anonymous class has no fields, so sharing it
     * carries no state between connections.
     */
    private final static X509HostnameVerifier verifier = new X509HostnameVerifier() {

        @Override
        public boolean verify(String host, SSLSession sslSession) {
            // Session-based checks go to the library's DefaultHostnameVerifier, built anew on each
            // call, which matches the host against the peer certificate in the session.
            return new DefaultHostnameVerifier().verify(host, sslSession);
        }

        @Override
        public void verify(String host, SSLSocket sslSocket) {

        }

        @Override
        public void verify(String host, X509Certificate x509Certificate) {

        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) {

        }
    };

    public CustomSSLConnectionSocketFactory(SSLContext sslContext) {
        super(sslContext, verifier);
    }
}
