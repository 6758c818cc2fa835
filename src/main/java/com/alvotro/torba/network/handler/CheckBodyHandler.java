/*
 * Decides whether a response needs markup processing. With no response body, the raw stream is
 * returned as is. Ajax responses get their body returned directly. Only the remaining full pages
 * go on to the next handler.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class CheckBodyHandler extends BaseHandler {

    public CheckBodyHandler(BaseHandler baseHandler) {
        super(baseHandler);
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (!getRequestContext().isResponseExists()) {
            return new WebResourceResponse(getRequestContext().getMime(), getRequestContext().getEncoding(), getRequestContext().getInputStream());
        }

        if (getRequestContext().isAjax()) {
            // Trims surrounding whitespace and encodes the body as cp1251 bytes before returning
            // it.
            return new WebResourceResponse(getRequestContext().getMime(), getRequestContext().getEncoding(), new ByteArrayInputStream(getRequestContext().getResponseBody().trim().getBytes("cp1251")));
        }

        return getBaseHandler().exec(uri, httpMethod, headers);

    }
}
