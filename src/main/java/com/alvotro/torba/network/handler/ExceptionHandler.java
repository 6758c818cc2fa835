/*
 * Wraps the rest of the chain so that a failing request yields an error page instead of an
 * exception. An exception from the next handler is logged, and a WebContentActivity is told that
 * loading finished with no details. An HTML page is then built from the layout_404.html asset,
 * with the night-mode stylesheet and the failing URL filled in. If building that page fails as
 * well, null is returned.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.ui.WebContentActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ExceptionHandler extends BaseHandler {

    private final Context context;

    public ExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) {

        try {
            // Catches only what the handlers after this one throw, such as RequestHandler on a
            // non-200 status, so it must sit before them in the chain.
            return getBaseHandler().exec(uri, httpMethod, headers);
        } catch (Exception e) {
            Logger.e(e, "");

            // Ends the activity's loading state, passing null as the page details.
            if (context instanceof WebContentActivity) {
                ((WebContentActivity) context).onPageLoadingFinished(uri.toString(), null);
            }

            return createExceptionErrorSafe(e, uri);
        }
    }

    /**
     * Any exception while building the page is swallowed and null is returned, so exec itself does
     * not throw from here.
     */
    private WebResourceResponse createExceptionErrorSafe(Exception ex, Uri uri) {
        try {
            return createExceptionError(ex, uri);
        } catch (Exception ignored) { }

        return null;
    }

    private WebResourceResponse createExceptionError(Exception ex, Uri uri) throws UnsupportedEncodingException {
        return createExceptionError(ex, uri.toString());
    }

    private WebResourceResponse createExceptionError(Exception ex, String uri) throws UnsupportedEncodingException {
        return createFromString(makeError(ex, uri));
    }

    private WebResourceResponse createResponseError(String statusLine, String uri, String code) throws UnsupportedEncodingException {
        return createFromString(makeError(statusLine, uri, code));
    }

    private WebResourceResponse createFromString(String response, String encoding) throws UnsupportedEncodingException {
        return createFromString("text/html", encoding, new ByteArrayInputStream(response.getBytes(encoding)));
    }

    private WebResourceResponse createFromString(String response) throws UnsupportedEncodingException {
        return createFromString(response, "UTF-8");
    }

    private WebResourceResponse createFromString(String mime, String encoding, InputStream data) {
        return new WebResourceResponse(mime, encoding, data);
    }

    private String makeError(Exception e, String url) {
        // The exception's hash code is passed as the code and its message as the status line; both
        // go only to the log.
        return makeError(e.getMessage(), url, String.valueOf(e.hashCode()));
    }

    private String makeError(String statusLine, String url, String code) {

        log("Url: " + url);
        log("Response code: " + code);
        log("Response message: " + statusLine);

        // In night mode, the text of the night_mode.css asset replaces the {{custom_styles}}
        // placeholder; otherwise the placeholder becomes empty. Only {{custom_styles}} and {{url}}
        // are filled in.
        String nightModeCSS = App.isNightMode() ? Utils.loadFromAsset(context, "night_mode.css") : "";

        return Utils.loadFromAsset(context, "layout_404.html")
            .replace("{{custom_styles}}", nightModeCSS)
            .replace("{{url}}", url);
    }
}
