/*
 * Reads the response body already stored in the request context, has ContentParser work out a
 * future-status action from it, and passes that action to the hosting WebContentActivity. Every
 * path then delegates to the base handler, so this handler only updates activity state and never
 * replaces the response.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.BookmarkTask;
import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class CheckFutureTask extends BaseHandler {

    private final Context context;

    public CheckFutureTask(final Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(final Uri url, final String method, final Map<String, String> headers) throws IOException {

        final String body = getRequestContext().getResponseBody();

        // Only a WebContentActivity can receive the action; any other context logs a warning and
        // falls straight through to the base handler.
        if (!(this.context instanceof WebContentActivity)) {
            log("Warning: context is not Web activity instance!");
            return getBaseHandler().exec(url, method, headers);
        }

        WebContentActivity activity = (WebContentActivity) this.context;
        ContentParser parser = new ContentParser();
        BookmarkTask.ActionTypes execRes = parser.checkFutureStatus(body);

        // Only ACTION_ADD and ACTION_REMOVE are forwarded; any other enum value leaves the
        // activity's current action untouched.
        switch (execRes) {
            case ACTION_ADD:
                activity.setFutureStatusAction(BookmarkTask.ActionTypes.ACTION_ADD);
                break;

            case ACTION_REMOVE:
                activity.setFutureStatusAction(BookmarkTask.ActionTypes.ACTION_REMOVE);
                break;
        }

        return getBaseHandler().exec(url, method, headers);
    }
}
