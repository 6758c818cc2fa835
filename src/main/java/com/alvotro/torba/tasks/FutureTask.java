/*
 * Adds or removes a topic from the future downloads list through the forum's ajax endpoint. It
 * reuses BookmarkTask's fields with an empty forum id. On success it drops the cached topic page
 * and the future-downloads search page so they are fetched again. On a non-200 status, the error
 * message includes the response body.
 */
package com.alvotro.torba.tasks;

import android.net.Uri;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

public class FutureTask extends BookmarkTask {
    private static final String TOPIC_URL_PREFIX = "/forum/viewtopic.php?t=";

    public FutureTask(ProxyProcessor pp, String topicId, String formToken, ActionTypes action) {
        super(pp, "", topicId, formToken, action);
    }

    @Override
    protected TaskResult doInBackground() {
        // Logs the topic id and form token at debug level.
        Logger.d("TopicID: " + topicId + "\nForm Token: " + formToken);
        try {
            String action = null;
            // ACTION_NONE and ACTION_LOADING leave action null, which is written into the URL as
            // the text null.
            switch (actionType) {
                case ACTION_ADD:
                    action = "add_future_dl";
                    break;
                case ACTION_REMOVE:
                    action = "del_future_dl";
                    break;
            }
            String url = MainActivity.defaultProtocol() +
                    MainActivity.baseHost() +
                    "/forum/ajax.php?temp=1&form_token=" +
                    formToken +
                    "&action=" +
                    action +
                    "&topic_id=" +
                    topicId;
            // The URL's parsed form becomes the posted form entity, which is sent along with the
            // URL itself.
            UrlEncodedFormEntity entity = Utils.get2post(Uri.parse(url));
            HttpResponse response = pp.executeRequest(url, null, entity);
            if (response.getStatusLine().getStatusCode() != 200) {
                String body = MainActivity.convertStreamToString(response.getEntity().getContent());
                return new TaskResult(new Exception("Error code is not OK: " + response.getStatusLine().getStatusCode() + " body: " + body));
            } else {
                // Both entries are removed only after a 200, so a failed request keeps the cached
                // pages.
                App.getCacher().remove(MainActivity.fullPath(TOPIC_URL_PREFIX + topicId));
                App.getCacher().remove(MainActivity.fullPath("/forum/search.php?future_dls"));
                return new TaskResult(null);
            }
        } catch (Exception e) {
            return new TaskResult(e);
        }
    }

}
