/*
 * Sends one request that adds or removes a forum topic bookmark through the given ProxyProcessor,
 * off the main thread. The constructor stores the topic, forum, form token and action.
 * doInBackground builds a bookmarks.php URL from them, turns it into a form entity and executes
 * it. The HTTP status then decides the TaskResult.
 */
package com.alvotro.torba.tasks;

import android.net.Uri;

import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

public class BookmarkTask extends ProxyResultTask<TaskResult> {
    final ProxyProcessor pp;
    final ActionTypes actionType;
    final String formToken;
    String forumId;
    String topicId;

    public BookmarkTask(ProxyProcessor pp, String forumId, String topicId, String formToken, ActionTypes actionType) {
        this.pp = pp;
        this.forumId = forumId;
        this.topicId = topicId;
        this.formToken = formToken;
        this.actionType = actionType;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // ACTION_NONE and ACTION_LOADING match no case, so action stays null and the URL
            // carries the text null.
            String action = null;
            switch (actionType) {
                case ACTION_ADD:
                    action = "bookmark_add";
                    break;
                case ACTION_REMOVE:
                    action = "bookmark_delete";
                    break;
            }
            // The query holds action twice: a fixed bookmark_add first, then the chosen value.
            String url = MainActivity.defaultProtocol() +
                    MainActivity.baseHost() +
                    "/forum/bookmarks.php?action=bookmark_add&form_token=" +
                    formToken +
                    "&action=" +
                    action +
                    "&topic_id=" +
                    topicId +
                    "&forum_id=" +
                    forumId +
                    "&request_origin=from_topic_page";
            UrlEncodedFormEntity entity = Utils.get2post(Uri.parse(url));
            HttpResponse response = pp.executeRequest(url, null, entity);
            // Only status 200 counts as success; the response body is never read.
            if (response.getStatusLine().getStatusCode() != 200) {
                return new TaskResult(new Exception("Error code is not OK: " + response.getStatusLine().getStatusCode()));
            } else
                return new TaskResult(null);
        } catch (Exception e) {
            // Any failure, from the network or from parsing, comes back inside the result instead
            // of being thrown.
            return new TaskResult(e);
        }
    }

    public enum ActionTypes {
        ACTION_NONE,
        ACTION_ADD,
        ACTION_REMOVE,
        ACTION_LOADING,
    }
}
