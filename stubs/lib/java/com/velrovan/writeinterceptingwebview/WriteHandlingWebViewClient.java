// Stand-in for the write-intercepting WebView library's client (not served by any registry).
// WebViewClient never sees request bodies, so a small script recorded through a JS interface
// keeps the body of every XHR and POST form by URL, and each intercepted request is handed on
// together with the body recorded for it.
package com.velrovan.writeinterceptingwebview;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WriteHandlingWebViewClient extends WebViewClient {
    private static final String INTERFACE_NAME = "WriteRecorder";
    private static final String RECORD_SCRIPT = "(function(){"
            + "if(window.__writeRecorderSet||!window." + INTERFACE_NAME + ")return;window.__writeRecorderSet=1;"
            + "var r=window." + INTERFACE_NAME + ";"
            + "function abs(u){var a=document.createElement('a');a.href=u||location.href;return a.href;}"
            + "function enc(b){return (window.FormData&&b instanceof FormData)?new URLSearchParams(b).toString():String(b);}"
            + "var open=XMLHttpRequest.prototype.open,send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open=function(m,u){this.__url=abs(u);return open.apply(this,arguments);};"
            + "XMLHttpRequest.prototype.send=function(b){if(b!=null)r.record(this.__url,enc(b));return send.apply(this,arguments);};"
            + "function form(f){if((f.method||'').toLowerCase()=='post'&&f.enctype!='multipart/form-data')"
            + "r.record(abs(f.getAttribute('action')),enc(new FormData(f)));}"
            + "document.addEventListener('submit',function(e){form(e.target);},true);"
            + "var submit=HTMLFormElement.prototype.submit;"
            + "HTMLFormElement.prototype.submit=function(){form(this);return submit.apply(this,arguments);};"
            + "})();";

    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WriteHandlingWebViewClient(WebView webView) {
        if (webView == null) return;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void record(String url, String body) {
                bodies.put(url, body);
            }
        }, INTERFACE_NAME);
    }

    /**
     * Override to answer a request; null lets the WebView load it itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WriteHandlingWebResourceRequest request) {
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A GET carries no body; a body is used once, by the first request to its URL.
        String body = "GET".equalsIgnoreCase(request.getMethod()) ? null : bodies.remove(url);
        return shouldInterceptRequest(view, new WriteHandlingWebResourceRequest(
                request.getUrl(), request.getMethod(), request.getRequestHeaders(), body));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(RECORD_SCRIPT, null);
    }
}
