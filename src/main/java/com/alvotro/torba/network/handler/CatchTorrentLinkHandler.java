/*
 * Treats URLs containing dl.php?t= as torrent downloads. When the context is a WebContentActivity,
 * it asks that activity to download the torrent and returns null. Otherwise the URL continues to
 * the next handler.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class CatchTorrentLinkHandler extends BaseHandler {

    private final Context context;

    public CatchTorrentLinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(final Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.toString().contains("dl.php?t=")) {
            if (context instanceof WebContentActivity) {
                WebContentActivity webContentActivity = (WebContentActivity) this.context;
                // downloadTorrent runs on the activity's UI thread, not on the thread calling
                // exec.
                webContentActivity.runOnUiThread(webContentActivity::downloadTorrent);
                return null;
            }
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }
}
