/*
 * A RutrackerWebViewClient for a TopicFragment, built with no writeable WebView and the
 * application context. It tells the fragment a page has finished before the usual finished-page
 * handling runs.
 */
package com.alvotro.torba.network;

import android.webkit.WebView;

import com.alvotro.torba.App;
import com.alvotro.torba.ui.fragment.TopicFragment;

public class ShortViewWebClient extends RutrackerWebViewClient {

    private final TopicFragment topicFragment;

    public ShortViewWebClient(TopicFragment topicFragment) {
        super(null, App.get());
        this.topicFragment = topicFragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        topicFragment.onPageTrulyFinished();
        super.onPageFinished(view, url);
    }
}
