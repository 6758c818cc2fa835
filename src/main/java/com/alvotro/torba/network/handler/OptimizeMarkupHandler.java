/*
 * Rewrites the stored page body before it is returned. When the force_mobile preference is on
 * (default true) or the user is a guest, ContentParser reworks film pages. The class text dl-stub
 * dl-link dl-topic is always stripped.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.App;
import com.alvotro.torba.parser.ContentParser;

import java.io.IOException;
import java.util.Map;

public class OptimizeMarkupHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        String responseBody = getRequestContext().getResponseBody();

        if (App.get().prefs().getBoolean("force_mobile", true) || App.getAccountManager().isGuest()) {
            responseBody = new ContentParser().optimizeFilmPage(responseBody);
        }

        responseBody = responseBody.replaceAll("dl-stub dl-link dl-topic", "");

        if (App.getAccountManager().isGuest()) {
            // Guests get the thx-btn-div id attribute swapped for an inline hide style, so that
            // element is hidden and no longer carries the id.
            responseBody = responseBody.replaceAll("id=\"thx-btn-div\"", "style=\"display: none;\"");
        }

        getRequestContext().setResponseBody(responseBody);

        return getBaseHandler().exec(uri, httpMethod, headers);

    }
}
