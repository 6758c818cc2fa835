package com.alvotro.torba.network.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;

import java.io.IOException;
import java.util.Map;

public class ExternalLinkHandler extends BaseHandler {

    private final Context context;
    private final String OUT_LINK = "out.php?url=";
    private final String INNER_PREFIX = "http://ignored";

    public ExternalLinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        if (uri.toString().contains(OUT_LINK)) {
            String externalUrl = uri.getQueryParameter("url");
            log("External link detected: " + externalUrl);
            openSystemBrowser(externalUrl);
            return null;
        }

        if (uri.toString().startsWith(INNER_PREFIX) && (
            uri.toString().contains("tracker.php")
                    || uri.toString().contains("viewtopic.php")
                    || uri.toString().contains("viewforum.php"))) {
            String fixedUrl = MainActivity.fullPath(uri.toString().replaceAll(INNER_PREFIX, "/forum/").replaceAll("//", "/"));
            openNewWebInstance(fixedUrl);
            return null;
        }

        return getBaseHandler().exec(uri, httpMethod, headers);
    }

    private void openSystemBrowser(String externalUrl) {
        Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(result);
        Analyst.getInstance().logEvent("External link open in Browser", new JsonBuilder().put("url", externalUrl).build());
    }

    private void openNewWebInstance(String url) {
        Intent intent = new Intent(context, WebContentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("web_url", url);
        // The title extra is always the app name, never the page title.
        intent.putExtra("web_title", App.get().getString(R.string.app_name));
        context.startActivity(intent);
        Analyst.getInstance().logEvent("Inner link open in WebView", new JsonBuilder().put("url", url).build());
    }

}
