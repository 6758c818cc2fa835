/*
 * Performs the network fetch through the app's ProxyProcessor and records the result in the
 * request context for later handlers. Ajax calls are recognised by an ajax-data header, whose
 * value becomes a form-encoded POST entity. Status 302 and 405 end the chain with null, and other
 * non-200 codes throw. For a 200 response, it works out the mime type and charset, unwraps gzip,
 * reads Rutracker HTML into a string body, and stores the stream, encoding, mime type and ajax
 * flag before passing on.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Rutracker;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.ui.WebContentActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class RequestHandler extends BaseHandler {

    private final ProxyProcessor pp = App.get().getPP();
    private final Context context;

    public RequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        // A null headers map counts as a non-ajax request.
        boolean isAjax = headers != null
            && headers.containsKey("ajax-data");
        String contentType = Utils.getMimeType(App.get(), uri);

        // Only page loads, meaning HTML or an unrecognised type and not ajax, tell the activity
        // that loading has started.
        if (context instanceof WebContentActivity
            && (contentType == null || contentType.equals("text/html"))
            && !isAjax) {
            ((WebContentActivity) context).onPageStartLoading(uri.toString());
        }


        UrlEncodedFormEntity params = null;

        if (isAjax) {
            String data = headers.get("ajax-data");
            params = Utils.get2post(data);
        }

        // Headers go through unchanged, ajax-data included; params stays null for non-ajax
        // requests.
        HttpResponse response = pp.executeRequest(uri.toString(), headers, params);
        int responseCode = response.getStatusLine().getStatusCode();
        String statusLine = response.getStatusLine().getReasonPhrase();

        Logger.d("mylog RESPONSE CODE: " + responseCode);

        if (responseCode == 302) {
            log("Code: " + 302);
            // The unused entity is consumed so its content is released before null is returned.
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        }

        if (responseCode == 405) {
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        }

        if (responseCode != 200) {
            log("Code isn't 200, message: " + statusLine + " code: " + responseCode);
            EntityUtils.consumeQuietly(response.getEntity());
            // An ExceptionHandler earlier in the chain turns this into the error page.
            throw new IOException(statusLine + " url: " + uri.toString() + " code: " + responseCode);
        }

        InputStream data = response.getEntity().getContent();

        String encoding = null;
        if (response.getEntity().getContentEncoding() != null) {
            // The Content-Encoding value is kept in encoding, so until a charset is found this
            // variable holds gzip, another value or null.
            encoding = response.getEntity().getContentEncoding().getValue();
        }

        if ("gzip".equals(encoding)) {
            data = new GZIPInputStream(data);
        }

        contentType = response.getEntity().getContentType().getValue();
        // A content type ending in .torrent followed by a quote marks a torrent file; its body is
        // discarded and null is returned.
        if (contentType.endsWith(".torrent\"")) {
            log("Torrent-файл найден");
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        }

        // Example: text/html; charset=windows-1251 gives contentType text/html and encoding
        // windows-1251, overwriting any gzip value.
        if (contentType.contains(";")) {
            String[] split = contentType.split(";");
            contentType = split[0];
            encoding = split[1].split("=")[1];
        }

        // With no charset, a gzip or missing value falls back to UTF-8.
        if (encoding == null || encoding.equals("gzip")) {
            encoding = "UTF-8";
        }

        // The overrides below run in order and the last match wins. Rutracker and static.t-ru.org
        // hosts use WINDOWS-1251, and wiki URLs use UTF-8. Rutracker HTML is set to WINDOWS-1251
        // again, and any ajax request ends as UTF-8.
        if (Rutracker.isRutracker(uri) || uri.toString().contains("static.t-ru.org")) {
            encoding = "WINDOWS-1251";
        }

        if (Rutracker.isWiki(uri)) {
            encoding = "UTF-8";
        }

        if (contentType.equals("text/html") && Rutracker.isRutracker(uri)) {
            // Only HTML from Rutracker gets a string body, decoded as WINDOWS-1251, for the markup
            // handlers.
            String body = Utils.convertStreamToString(data, "WINDOWS-1251");
            getRequestContext().setResponseBody(body);
            encoding = "WINDOWS-1251";
        }

        if (params != null) {
            encoding = "UTF-8";
        }

        // These values live in this thread's RequestContext, which later handlers read instead of
        // the HttpResponse.
        getRequestContext().setInputStream(data);
        getRequestContext().setEncoding(encoding);
        getRequestContext().setMime(contentType);
        getRequestContext().setAjaxFlag(isAjax);

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
