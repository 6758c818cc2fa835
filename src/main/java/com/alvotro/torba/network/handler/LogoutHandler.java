/*
 * Turns a logout.php request into a local logout. The cookies are cleared, and the request
 * continues down the chain with the main site URL in place of the logout URL.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.Rutracker;

import java.io.IOException;
import java.util.Map;

public class LogoutHandler extends BaseHandler {

    private final Context context;

    public LogoutHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.getPath() != null && uri.getPath().contains("logout.php")) {
            CookieManager.clear();
            // Only the handlers after this one see the replaced URI; the caller's uri is
            // unchanged.
            uri = Uri.parse(Rutracker.MAIN_URL);
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
