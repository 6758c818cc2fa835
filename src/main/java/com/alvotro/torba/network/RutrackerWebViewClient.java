package com.alvotro.torba.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrovan.writeinterceptingwebview.WriteHandlingWebResourceRequest;
import com.velrovan.writeinterceptingwebview.WriteHandlingWebViewClient;
import com.alvotro.torba.App;
import com.alvotro.torba.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class RutrackerWebViewClient extends WriteHandlingWebViewClient {


    /**
     * Set while a width-fitting runnable is queued; only onScaleChanged and its posted runnable
     * read and write it.
     */
    boolean scaleChangedRunnablePending = false;
    private ProxyProcessor proxy;

    public RutrackerWebViewClient(WebView writeableWebView, Context context) {
        super(writeableWebView);
        proxy = new ProxyProcessor(context);

    }

    /**
     * Ajax payloads are passed on as an extra "ajax-data" header. The headers are first copied
     * into a new HashMap, so the request's own map is left untouched; a null proxy result leaves
     * the request to the parent class.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webview, WriteHandlingWebResourceRequest request) {
        Map<String, String> mHeaders = request.getRequestHeaders();
        if (request.getAjaxData() != null && request.getAjaxData().length() > 0) {
            mHeaders = new HashMap<>(mHeaders);
            mHeaders.put("ajax-data", request.getAjaxData());
        }
        WebResourceResponse result = proxy.getWebResourceResponse(request.getUrl(), request.getMethod(), mHeaders);
        return result == null ? super.shouldInterceptRequest(webview, request) : result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // The external check runs first, so a URL containing both "external_link" and "dl.php?t="
        // opens outside and never reaches the proxy.
        if (openExternalBrowserIfNeeded(webview.getContext(), url)) {
            return true;
        }

        // For these URL kinds the proxy runs only for its side effects and its response is
        // ignored; returning true stops the WebView from navigating.
        if (url.startsWith("magnet:")) {
            proxy.getWebResourceResponse(Uri.parse(url), "GET", null);
            return true;
        }
        if (url.contains("dl.php?t=")) {
            proxy.getWebResourceResponse(Uri.parse(url), "GET", null);
            return true;
        }
        if (url.contains("out.php?url=")) {
            proxy.getWebResourceResponse(Uri.parse(url), "GET", null);
            return true;
        }
        if (url.startsWith("http://ignored")) {
            proxy.getWebResourceResponse(Uri.parse(url), "GET", null);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
        if (openExternalBrowserIfNeeded(webview.getContext(), request.getUrl().toString())) {
            return true;
        }

        if (request.getUrl().toString().startsWith("magnet:")) {
            proxy.getWebResourceResponse(Uri.parse(request.getUrl().toString()), "GET", null);
            return true;
        }
        if (request.getUrl().toString().contains("dl.php?t=")) {
            proxy.getWebResourceResponse(Uri.parse(request.getUrl().toString()), "GET", null);
            return true;
        }
        if (request.getUrl().toString().contains("out.php?url=")) {
            proxy.getWebResourceResponse(Uri.parse(request.getUrl().toString()), "GET", null);
            return true;
        }
        if (request.getUrl().toString().startsWith("http://ignored")) {
            proxy.getWebResourceResponse(Uri.parse(request.getUrl().toString()), "GET", null);
            return true;
        }
        return false;
    }

    private boolean openExternalBrowserIfNeeded(Context context, String url) {
        if (url.contains("external_link") || url.contains("intent://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens the link; the page stays as it is.
                Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);
        // Skipped while ProxyProcessor.isTorrent is set, so MainActivity.currentUrl keeps the
        // previous page.
        if (!ProxyProcessor.isTorrent) {
            MainActivity.currentUrl = url;
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
        // String-based callback: every request is treated as a GET without headers before falling
        // back to the parent.
        WebResourceResponse result = proxy.getWebResourceResponse(Uri.parse(url), "GET", null);
        return result == null ? super.shouldInterceptRequest(webview, url) : result;
    }

    @Override
    public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
        // The lambda is the parent's default handling, which cancels the load; the SSL processor
        // decides whether to call it.
        App.getSslProcessor().handleWebViewError(handler, () -> {
            super.onReceivedSslError(webview, handler, error);
        });
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Debounce: after zooming, fit the page container to the visible viewport width
        if (scaleChangedRunnablePending) {
            return;
        }

        // Further zoom events are dropped until the runnable clears the flag 100 ms later, so one
        // script run covers a burst of scale changes.
        scaleChangedRunnablePending = true;
        view.postDelayed(() -> {
            // Uses visualViewport's width where the page defines it, and window.innerWidth
            // otherwise.
            view.evaluateJavascript("document.getElementById('page_container').style.width=(window.visualViewport!=undefined?window.visualViewport.width:window.innerWidth)+'px';", null);
            scaleChangedRunnablePending = false;
        }, 100);
    }

}
