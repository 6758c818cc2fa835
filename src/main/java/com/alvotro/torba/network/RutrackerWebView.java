package com.alvotro.torba.network;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that loads every page through the app's handler chain: it installs its own client,
 * whose ProxyProcessor answers each request. The view's context is handed to the client, so a
 * WebContentActivity host is told when pages start and finish loading.
 */
public class RutrackerWebView extends WebView {

    public RutrackerWebView(Context context) {
        this(context, null);
    }

    public RutrackerWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public RutrackerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWebViewClient(new RutrackerWebViewClient(this, context));
    }
}
