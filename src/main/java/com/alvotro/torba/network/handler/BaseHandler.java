/*
 * Forms the base of a chain of handlers for intercepted web requests. Each handler either answers
 * a URL itself or passes it on through getBaseHandler().exec. The chain is built by appending. A
 * per-thread RequestContext carries the request id, response body, stream, mime type and encoding
 * from one handler to the next.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;

public abstract class BaseHandler {

    /**
     * Shared across all handler instances; LoggerHandler hands out its values as request ids.
     */
    static int requestId = 1;
    private BaseHandler baseHandler;
    private final ThreadLocal<RequestContext> requestContext = new ThreadLocal<>();

    public BaseHandler() {
        this(null);
    }

    public BaseHandler(BaseHandler baseHandler) {
        setBaseHandler(baseHandler);
    }

    /**
     * Appends rather than replaces: if a next handler already exists, the new one is passed down
     * until it reaches the tail. So a.setBaseHandler(b) followed by a.setBaseHandler(c) gives
     * a→b→c.
     */
    public void setBaseHandler(final BaseHandler baseHandler) {

        if (this.baseHandler != null) {
            this.baseHandler.setBaseHandler(baseHandler);
            return;
        }

        this.baseHandler = baseHandler;
    }

    BaseHandler getBaseHandler() {
        // At the tail, a throwaway handler that answers null ends the chain, so callers of
        // getBaseHandler never get null.
        return baseHandler == null ? createEmptyHandler() : baseHandler;
    }

    private BaseHandler createEmptyHandler() {
        return new BaseHandler() {
            @Override
            public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) {
                return null;
            }
        };
    }

    /**
     * Pushes one RequestContext down the whole chain so every handler shares it on the calling
     * thread; requests on other threads keep their own. It must be set before exec.
     */
    public void setRequestContext(RequestContext requestContext) {
        this.requestContext.set(requestContext);
        if (baseHandler != null) {
            baseHandler.setRequestContext(requestContext);
        }
    }

    public RequestContext getRequestContext() {
        return requestContext.get();
    }

    void log(String msg) {
        // Requests tagged -1 by LoggerHandler (non-forum paths) are not logged. This needs the
        // context and its id to be set already.
        if (getRequestContext().getRequestId().equals(String.valueOf(-1))) {
            return;
        }
        Logger.d("[" + getRequestContext().getRequestId() + "] " + msg);
    }

    public abstract WebResourceResponse exec(final Uri uri, String httpMethod, Map<String, String> headers) throws IOException;
}
