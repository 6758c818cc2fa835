/*
 * Loads a list of topics and its paging info for a forum URL, either from the app cacher or by
 * downloading and parsing the page. The result carries a Bundle: "cached-result" on a cache hit,
 * or "body" holding the raw page when parsing found no topics. preferCache must be called before
 * executing to allow the cache path. Downloaded results are written back to the cacher after
 * parsing.
 */
package com.alvotro.torba.tasks;

import android.os.Bundle;

import com.alvotro.torba.App;
import com.alvotro.torba.entity.PageInfo;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.TopicTaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class GetTopicsTask extends ProxyResultTask<TopicTaskResult> {
    /**
     * Lifetime of the cached topic array. Page info gets one tenth of it, 1000 ms.
     */
    private final static int CACHE_EXPIRATION_MS = 10 * 1000;

    /**
     * Suffix that turns the URL into a second cache key for the page info.
     */
    private static final String PAGEINFO_CACHE_ID = "#page_info";

    private final ProxyProcessor pp;
    private final String url;
    /**
     * False by default, so the task downloads unless preferCache(true) is called before execution.
     */
    private boolean isPreferCache;

    public GetTopicsTask(final ProxyProcessor pp, final String url) {
        this.pp = pp;
        this.url = url;
    }

    @Override
    protected TopicTaskResult doInBackground() {
        try {
            TopicInfo[] loadedResFromCache = null;
            if(isPreferCache) {
                loadedResFromCache = App.getCacher().get(url, TopicInfo[].class);
            }

            if (loadedResFromCache != null) {
                ArrayList<TopicInfo> topics = new ArrayList<>(Arrays.asList(loadedResFromCache));
                // Page info is read under its own key, which has a shorter lifetime, and is passed
                // on as returned without a check.
                PageInfo pageInfo = App.getCacher().get(url + PAGEINFO_CACHE_ID, PageInfo.class);

                TopicTaskResult result = new TopicTaskResult(null, topics, pageInfo);
                Bundle bnd = new Bundle();
                bnd.putBoolean("cached-result", true);
                result.setData(bnd);
                return result;

            } else {
                HttpResponse response = pp.executeRequest(url, null, null);
                StringBuilder sb = new StringBuilder(MainActivity.convertStreamToString(response.getEntity().getContent()));

                ArrayList<TopicInfo> topics;
                ContentParser cp = new ContentParser();
                // Checked in order, and the first matching substring picks the parser: tracker
                // search pages, then the future downloads search, then ordinary topic lists.
                if(url.contains("/forum/tracker")) {
                    topics = cp.getTopicsFromSearch(sb);
                } else if (url.contains("/forum/search.php?future_dls")) {
                    topics = cp.getFutures(sb);
                } else {
                    topics = cp.getTopics(sb);
                }

                PageInfo pageInfo = cp.getPages(sb.toString());

                TopicTaskResult result = new TopicTaskResult(null, topics, pageInfo);

                // Both entries are overwritten on every download, even when the topic list is
                // empty.
                App.getCacher().put(url, topics.toArray(new TopicInfo[0]), CACHE_EXPIRATION_MS);
                App.getCacher().put(url + PAGEINFO_CACHE_ID, pageInfo, CACHE_EXPIRATION_MS / 10);

                Bundle bnd = new Bundle();
                // The raw page is kept only when no topics were found, so callers can inspect it.
                // Otherwise the value is an empty string.
                bnd.putString("body", topics.size() == 0 ? sb.toString() : "");
                result.setData(bnd);

                return result;
            }
        } catch (Exception e) {
            // Any failure, from the request through parsing to caching, becomes an error result
            // with no topics.
            return new TopicTaskResult(e);
        }
    }

    public void preferCache(boolean isPreferCache) {
        this.isPreferCache = isPreferCache;
    }
}
