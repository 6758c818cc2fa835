/*
 * Sets up TLS for the app's HTTP stacks according to the platform version. On devices up to
 * Android N, prepare may install an updated security provider. It then replaces the
 * HttpsURLConnection default hostname verifier and socket factory with ones backed by the system
 * trust store; above N it does nothing. The same version split picks the Apache client socket
 * factory and decides whether a WebView SSL error is cancelled or handed to the caller's callback.
 * enabled is fixed from the running SDK, while the provider update uses the sdkVersion passed in.
 */
package com.alvotro.torba.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.apache.CustomSSLConnectionSocketFactory;

import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;
import cz.msebera.android.httpclient.ssl.SSLContextBuilder;
import cz.msebera.android.httpclient.ssl.SSLContexts;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLProcessor {

    private final boolean enabled;
    private final int sdkVersion;

    public SSLProcessor(int sdkVersion) {
        this.sdkVersion = sdkVersion;
        // True only above Android N, so on API 24 itself enabled is false and the custom setup
        // runs.
        enabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
    }

    public void prepare() {
        if (enabled) {
            return;
        }
        Context ctx = App.get();
        updateAndroidSecurityProvider(ctx);

        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store, and the
            // first trust manager it returns is cast to X509TrustManager.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            sslContext.init(null, new X509TrustManager[]{new X509TrustManager() {

                // Only logs when the chain is empty and never throws, so this manager does not
                // check client certificates.
                public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                    if (certificates.length == 0) {
                        Logger.d("Auth type: " + authType);
                    }
                }

                // Server chains pass only if the system trust manager accepts them; its
                // CertificateException propagates and fails the handshake.
                public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                    if (certificates.length == 0) {
                        Logger.d("Auth type: " + authType);
                    }
                    systemTrustManager.checkServerTrusted(certificates, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }

            }}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With enabled false (API 24 and below) the WebView request is cancelled; above that, the
     * caller's callback decides what happens to the handler.
     */
    public void handleWebViewError(SslErrorHandler handler, Runnable callback) {
        if (!enabled) {
            handler.cancel();
        } else {
            callback.run();
        }
    }

    public SSLConnectionSocketFactory buildSslConnectionSocketFactory() {
        if (enabled) {
            return buildDefaultFactory();
        }

        SSLConnectionSocketFactory factory;

        try {
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            // A strategy returning false trusts nothing on its own, so each chain still goes
            // through the default trust manager built from the platform trust store.
            sslContextBuilder.loadTrustMaterial(null, (TrustStrategy) (certificate, authType) -> false);
            SSLContext sslcontext = sslContextBuilder.build();
            factory = new CustomSSLConnectionSocketFactory(sslcontext);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // If the context cannot be built, the platform default factory is used, so this method
            // never returns null.
            factory = buildDefaultFactory();
            e.printStackTrace();
        }

        return factory;
    }

    private void updateAndroidSecurityProvider(Context ctx) {
        // Uses the constructor's sdkVersion, not the running SDK: 19 (KitKat) installs the
        // provider, while 21 returns at once.
        if (sdkVersion > Build.VERSION_CODES.KITKAT) return;

        try {
            ProviderInstaller.installIfNeeded(ctx);
        } catch (GooglePlayServicesRepairableException e) {
            // Google Play Services is out of date, disabled, etc.
            if (ctx instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), (Activity) ctx, 0).show();
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            // Non-recoverable: the ProviderInstaller is not able to install an up-to-date Provider.
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    private SSLConnectionSocketFactory buildDefaultFactory() {
        //use default factory
        return new SSLConnectionSocketFactory(SSLContexts.createSystemDefault());
    }
}
