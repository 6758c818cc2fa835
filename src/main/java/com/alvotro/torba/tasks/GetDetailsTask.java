/*
 * Loads a topic's detailed data in one of three ways: from the app cache, by fetching the URL, or
 * by parsing a body the caller already has. Parsed data is stored in the cache under the URL. A
 * later call for the same URL without a body can then skip the network.
 */
package com.alvotro.torba.tasks;

import com.alvotro.torba.App;
import com.alvotro.torba.entity.DetailedTopicData;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.DetailsTaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

public class GetDetailsTask extends ProxyResultTask<DetailsTaskResult> {
    private final ProxyProcessor pp;
    private final String url;
    private final String httpBody;// when set, the url is not fetched

    public GetDetailsTask(ProxyProcessor pp, String url) {
        this(pp, url, null);
    }

    public GetDetailsTask(ProxyProcessor pp, String url, String httpBody) {
        this.pp = pp;
        this.url = url;
        this.httpBody = httpBody;
    }

    @Override
    protected DetailsTaskResult doInBackground() {
        DetailedTopicData dtd;
        // A supplied body is always parsed fresh; the cache is read only when the page must be
        // fetched.
        if (httpBody == null) {
            //try load from a cache
            dtd = App.getCacher().get(url, DetailedTopicData.class);
            if (dtd != null)
                return new DetailsTaskResult(null, dtd);
        }

        try {
            StringBuilder responseAsString;
            if (this.httpBody == null) {
                HttpResponse response = pp.executeRequest(url, null, null);
                responseAsString = new StringBuilder(MainActivity.convertStreamToString(response.getEntity().getContent()));
            } else
                responseAsString = new StringBuilder(this.httpBody);
            ContentParser parser = new ContentParser();
            dtd = parser.getDetailedTopicData(responseAsString);
            // put to a cache
            App.getCacher().put(url, dtd, 10000L);
            return new DetailsTaskResult(null, dtd);
        } catch (Exception e) {
            // Request or parse failures return the exception and write nothing to the cache.
            return new DetailsTaskResult(e);
        }
    }
}
