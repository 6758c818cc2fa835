/*
 * Searches the fetched page body for a torrent link and switches the WebContentActivity's torrent
 * download action on or off to match. When a link is found, the activity gets the absolute URL and
 * the body stored back in the request context loses the dl-stub dl-link dl-topic text. When no
 * link is found, the action is disabled. Every path then delegates to the base handler.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class FindTorrentHandler extends BaseHandler {

    private final Context context;

    public FindTorrentHandler(final Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(final Uri url, final String method, final Map<String, String> headers) throws IOException {

        final String body = getRequestContext().getResponseBody();

        String torrent_link = findLinkOnTorrent(body);

        if (torrent_link != null &&
                !torrent_link.isEmpty()) {

            if(this.context instanceof WebContentActivity) {
                WebContentActivity context = (WebContentActivity) this.context;
                context.enableTorrentDownloadAction(torrent_link);

                // replaceAll reads its first argument as a regex, but this one has no special
                // characters, so each literal occurrence is removed, e.g. class="dl-stub dl-link
                // dl-topic" becomes class="".
                final String modified_body = body.replaceAll("dl-stub dl-link dl-topic","");
                getRequestContext().setResponseBody(modified_body);
            }
        }

        // This is the exact complement of the earlier check, so for a WebContentActivity exactly
        // one of enable or disable runs.
        if(torrent_link == null || torrent_link.isEmpty()) {

            if(this.context instanceof WebContentActivity) {
                WebContentActivity context = (WebContentActivity) this.context;
                context.disableTorrentDownloadAction();
            }

        }
        return getBaseHandler().exec(url, method, headers);
    }

    /**
     * Builds an absolute URL from the relative link the parser returns, e.g. default protocol +
     * base host + "/forum/" + "dl.php?t=1". It returns null when the parser gives null or an empty
     * string.
     */
    private String findLinkOnTorrent(final String source) {
        final ContentParser parser = new ContentParser();
        final String link = parser.findTorrentLink(source);
        if (link != null &&
                !link.isEmpty() )
            return MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/" + parser.findTorrentLink(source);
        return null;
    }
}
