/*
 * Logs in to the forum by posting the user name, password and an optional captcha answer, then
 * reads the outcome from the response. A 302 redirect that sets a cookie means success, and that
 * cookie is stored through CookieManager. Any other status is treated as failure, and the page is
 * searched for a captcha whose fields are copied into the result Bundle. The keys "success",
 * "captcha" and "error", together with the captcha fields, tell the caller what to show next.
 */
package com.alvotro.torba.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.net.URLEncoder;
import java.util.Map;

public class LoginTask extends ProxyResultTask<TaskResult> {
    private final ProxyProcessor pp;
    private final LoginActivity.CaptchaInfo captcha;

    private Context ctx;
    private String login, pass;

    public LoginTask(Context ctx, ProxyProcessor pp, String login, String pass, LoginActivity.CaptchaInfo captcha) {
        this.ctx = ctx;
        this.pp = pp;
        this.login = login;
        this.pass = pass;
        this.captcha = captcha;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // Fields are built as a query string and later turned into a POST form by get2post; the
            // address is sent without that query. Every value is percent-encoded in windows-1251.
            String post_url =
                    MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/login.php?temp=1" +
                            "&login_username=" + URLEncoder.encode(login, "windows-1251") +
                            "&login_password=" + URLEncoder.encode(pass, "windows-1251");
            if (captcha != null) {
                // The captcha adds its sid, plus a pair whose field name is captcha.code and whose
                // value is the user's answer.
                post_url = post_url + "&cap_sid=" + URLEncoder.encode(captcha.sid, "windows-1251") + "&" +
                        URLEncoder.encode(captcha.code, "windows-1251") + "=" + URLEncoder.encode(captcha.userValue, "windows-1251");
            }
            // The submit field carries a fixed value, encoded the same way as the other fields.
            post_url = post_url + "&login=" + URLEncoder.encode("вход", "windows-1251");

            Uri u = Uri.parse(post_url);
            UrlEncodedFormEntity params = Utils.get2post(u);
            // The request goes to the address with its query cleared, so the fields travel only in
            // the form body built from that query.
            HttpResponse response = pp.executeRequest(u.buildUpon().clearQuery().build().toString(), null, params);
            Logger.d("mylog RESPONSE CODE: " + response.getStatusLine().getStatusCode());

            Bundle out = new Bundle();
            // A redirect is the only status taken as a login, and its body is never read.
            if (response.getStatusLine().getStatusCode() == 302) {
                Header[] cookies = response.getHeaders("set-cookie");
                if (cookies.length > 0) {
                    // Falls back to the first cookie when none carries "bb_session", so some
                    // cookie is stored whenever any is received.
                    String cookieString = cookies[0].getValue();
                    for (Header header: cookies) {
                        if (header.getValue().contains("bb_session")) {
                            cookieString = header.getValue(); // get cookie containing login
                            break;
                        }
                    }
                    Logger.d("SAVING COOKIE");
                    CookieManager.put(cookieString);
                    out.putBoolean("success", true);
                } else {
                    Logger.d("NO COOKIE RECEIVED!");
                    // This path sets no "success" key, so a caller reading it with getBoolean gets
                    // false.
                    out.putString("error", "No cookie received (response code 302)");
                }
            } else {
                out.putBoolean("success", false);

                // The failure page is parsed for a captcha. When one is found, its map is copied
                // key by key so the next attempt can send it back.
                Map<String, String> loadedCaptcha = findCaptcha(MainActivity.convertStreamToString(response.getEntity().getContent()));
                boolean hasCaptha = loadedCaptcha != null;
                out.putBoolean("captcha", hasCaptha);
                if (hasCaptha) {
                    for (String key : loadedCaptcha.keySet()) {
                        out.putString(key, loadedCaptcha.get(key));
                    }
                } else {
                    // Without a captcha, the status code is all the caller learns.
                    out.putString("error", "Captcha not found (response code " + response.getStatusLine().getStatusCode() + ")");
                }
            }
            return new TaskResult(null, out);
        } catch (Exception e) {
            // Network, encoding and parsing errors become an error result with no Bundle.
            return new TaskResult(e);
        }
    }

    private Map<String, String> findCaptcha(String content) {
    	return new ContentParser().findCaptcha(content);
    }
}
