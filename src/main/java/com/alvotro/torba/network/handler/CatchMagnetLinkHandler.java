/*
 * Intercepts magnet: URIs and hands them to whatever app handles ACTION_VIEW. This happens only
 * when the handler was built with a WebContentActivity; with any other context, magnet URIs
 * continue down the chain like normal requests.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class CatchMagnetLinkHandler extends BaseHandler {

    private final Context context;
    private final String MAGNET_LINK = "magnet:";

    public CatchMagnetLinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.toString().startsWith(MAGNET_LINK)) {
            if (context instanceof WebContentActivity) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(context, "Не удалось открыть magnet-ссылку, повторите позднее", Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }
}
