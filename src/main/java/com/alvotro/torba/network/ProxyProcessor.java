/*
 * Builds one fixed chain of handlers per instance and runs each intercepted WebView request
 * through it, starting at the head of the chain. The constructor lists the handlers in the order
 * they are linked, and buildProxyHandler wires each one to its successor. getWebResourceResponse
 * gives the head a fresh RequestContext before each run. The execute methods send HTTP requests
 * through the App's connection objects after passing the address through modifyStaticUrl.
 */
package com.alvotro.torba.network;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.handler.AdverstimentHandler;
import com.alvotro.torba.network.handler.BaseHandler;
import com.alvotro.torba.network.handler.CSSHandler;
import com.alvotro.torba.network.handler.CatchMagnetLinkHandler;
import com.alvotro.torba.network.handler.CatchTorrentLinkHandler;
import com.alvotro.torba.network.handler.CheckBodyHandler;
import com.alvotro.torba.network.handler.ExceptionHandler;
import com.alvotro.torba.network.handler.ExternalLinkHandler;
import com.alvotro.torba.network.handler.FixContentSecurePolicyHandler;
import com.alvotro.torba.network.handler.LoggerHandler;
import com.alvotro.torba.network.handler.LogoutHandler;
import com.alvotro.torba.network.handler.OptimizeMarkupHandler;
import com.alvotro.torba.network.handler.ParsingHandler;
import com.alvotro.torba.network.handler.RequestContext;
import com.alvotro.torba.network.handler.RequestHandler;
import com.alvotro.torba.network.handler.ResponseHandler;
import com.alvotro.torba.network.handler.URLValidationHandler;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

public class ProxyProcessor {
    /**
     * Static flag that RutrackerWebViewClient.onPageFinished reads to decide whether to record the
     * current URL; nothing here assigns it.
     */
    static boolean isTorrent;
    private BaseHandler proxyHandler;
    public static final String ENCODING_WINDOWS_1251 = "WINDOWS-1251";
    public static final String ENCODING_UTF_8 = "UTF-8";
    public static final String MIME_TEXT_HTML = "text/html";
    public static final String MIME_TEXT_CSS = "text/css";

    /**
     * The list order is the chain order. LoggerHandler comes first, the link, validation, CSS,
     * logout and exception handlers run before RequestHandler, and the four steps wrapped in
     * CheckBodyHandler come after it, ending with ResponseHandler. Reordering the list changes
     * which handler sees a request first.
     */
    public ProxyProcessor(Context context) {
        ArrayList<BaseHandler> handlers = new ArrayList<>();
        handlers.add(new LoggerHandler());
        handlers.add(new CatchMagnetLinkHandler(context));
        handlers.add(new CatchTorrentLinkHandler(context));
        handlers.add(new ExternalLinkHandler(context));
        handlers.add(new URLValidationHandler());
        handlers.add(new AdverstimentHandler());
        handlers.add(new CSSHandler(context));
        handlers.add(new LogoutHandler(context));
        handlers.add(new ExceptionHandler(context));
        handlers.add(new RequestHandler(context));
        handlers.add(new CheckBodyHandler(new FixContentSecurePolicyHandler()));
        handlers.add(new CheckBodyHandler(new OptimizeMarkupHandler()));
        handlers.add(new CheckBodyHandler(new ParsingHandler(context)));
        handlers.add(new CheckBodyHandler(new ResponseHandler()));


        proxyHandler = buildProxyHandler(handlers);
    }

    /**
     * Walks the list backwards so each handler can be given its already-built successor: for [A,
     * B, C] it links B to C, then A to B, and returns A. The last handler gets no successor, and
     * an empty list returns null.
     */
    private BaseHandler buildProxyHandler(ArrayList<BaseHandler> handlers) {
        BaseHandler result = null;
        ListIterator<BaseHandler> it = handlers.listIterator(handlers.size());
        while (it.hasPrevious()) {
            BaseHandler next = it.previous();
            if (result != null) {
                next.setBaseHandler(result);
            }
            result = next;

        }
        return result;
    }

    /**
     * A new RequestContext is set on the head for every call, replacing the previous one. Any
     * exception from the chain is logged and becomes null, which callers take as "let the WebView
     * load it itself".
     */
    WebResourceResponse getWebResourceResponse(Uri url, String requestMethod, Map<String, String> headers) {
        RequestContext requestContext = new RequestContext();
        proxyHandler.setRequestContext(requestContext);
        WebResourceResponse result = null;
        try {

            result = proxyHandler.exec(url, requestMethod, headers);
        } catch (Exception e) {
            Logger.e(e, "");
        }
        return result;
    }

    public HttpResponse executeRequest(String httpAddress, Map<String, String> headers, HttpEntity entity) throws IOException {
        httpAddress = modifyStaticUrl(httpAddress);
        return App.get().getConnection().executeRequest(httpAddress, headers, entity);
    }

    public HttpResponse executeRequestDirect(String httpAddress) throws IOException {
        httpAddress = modifyStaticUrl(httpAddress);
        return App.get().getDirectConnection().executeGetRequest(httpAddress);
    }

    public HttpResponse executeRequestMultipart(String httpAddress, HttpEntity entity) throws IOException {
        httpAddress = modifyStaticUrl(httpAddress);
        return App.get().getConnection().executeRequestMultipart(httpAddress, entity);
    }

    /**
     * Returns the address unchanged, so each execute method sends exactly the address it was
     * given.
     */
    private String modifyStaticUrl(String httpAddress) {

        return httpAddress;
    }
}
