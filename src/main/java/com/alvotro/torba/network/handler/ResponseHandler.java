/*
 * Acts as the final handler of the page chain: it edits the stored body and builds the
 * WebResourceResponse without calling a next handler. It links the custom and night-mode
 * stylesheets that CSSHandler serves. It also replaces the script-driven logout link with a plain
 * logout.php link, which LogoutHandler intercepts.
 */
package com.alvotro.torba.network.handler;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alvotro.torba.App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class ResponseHandler extends BaseHandler {

    @Override
    public WebResourceResponse exec(Uri uri, String httpMethod, Map<String, String> headers) throws IOException {

        String responseBody = getRequestContext().getResponseBody();

        if (App.get().prefs().getBoolean("force_mobile", true) || App.getAccountManager().isGuest()) {
            responseBody = withCustomCSS(responseBody);
        }

        if (App.isNightMode()) {
            // Example: with both options on, the custom link is inserted before </head> first and
            // the night link after it, so the night-mode rules come later in the cascade.
            responseBody = withNightModeCSS(responseBody);
        }

        responseBody = responseBody.replace(
            "<a href=\"#\" onclick=\"return post2url('login.php', {logout: 1});\">Выход</a>",
            "<a href=\"logout.php\">Выход</a>"
        );

        // The edited body is encoded back with the charset RequestHandler stored, the same one the
        // response declares.
        return new WebResourceResponse(
            getRequestContext().getMime(),
            getRequestContext().getEncoding(),
            new ByteArrayInputStream(responseBody.getBytes(getRequestContext().getEncoding()))
        );
    }

    private String withCustomCSS(String response) {
        return response.replace("</head>", "<link rel=\"stylesheet\" href=\"/custom.css\" type=\"text/css\"></head>");
    }

    private String withNightModeCSS(String response) {
        return response.replace("</head>", "<link rel=\"stylesheet\" href=\"/night.css\" type=\"text/css\"></head>");
    }

}
