/*
 * Runs a GetDetailsTask on the page body with a callback, then passes the request on. When the
 * callback fires, a WebContentActivity receives the URL and the parsed details through
 * onPageLoadingFinished.
 */
package com.alvotro.torba.network.handler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.App;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class ParsingHandler extends BaseHandler {

    private final Context context;

    public ParsingHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        String responseBody = getRequestContext().getResponseBody();

        new GetDetailsTask(App.get().getPP(), uri.toString(), responseBody).execute(result -> {
            // Results are dropped unless the context is a WebContentActivity.
            if (!(context instanceof WebContentActivity)) {
                return;
            }

            ((WebContentActivity) context).onPageLoadingFinished(uri.toString(), result.getDetails());
        });

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

}
