/*
 * Submits a registration form with the login, password, email and captcha answer, then turns the
 * server's reply into a TaskResult. doInBackground builds an ordered field map and encodes it with
 * buildParams. It posts the result through the proxy processor to the registration URL and reads
 * the page with ContentParser. A non-200 status or any thrown exception becomes an error result.
 * Otherwise the bundle carries a boolean "success" and an "info" message. buildParams chooses the
 * body format from the app's current connection config.
 */
package com.alvotro.torba.tasks;

import android.os.Bundle;

import com.alvotro.torba.App;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.network.config.AutoConfig;
import com.alvotro.torba.network.config.BackendConfig;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.network.config.RemoteBackendConfig;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.RegisterActivity;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterTask extends ProxyResultTask<TaskResult> {
    private final ProxyProcessor pp;
    private final String login;
    private final String pass;
    private final String email;
    private final LoginActivity.CaptchaInfo captcha;

    public RegisterTask(final ProxyProcessor pp, final String login, final String pass, final String email, final LoginActivity.CaptchaInfo captcha) {
        this.pp = pp;
        this.login = login;
        this.pass = pass;
        this.email = email;
        this.captcha = captcha;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // A LinkedHashMap keeps insertion order, so the fields are encoded in the order they
            // are put here.
            Map<String, String> reg = new LinkedHashMap<>();
            reg.put("reg_agreed", "1");
            reg.put("username", login);
            reg.put("new_pass", pass);
            reg.put("user_email", email);
            reg.put("cap_sid", captcha.sid);
            // The captcha's code is used as the field name and the user's typed answer as its
            // value; in the multipart path a null answer drops the field.
            reg.put(captcha.code, captcha.userValue);
            reg.put("user_flag_id", "0");
            reg.put("user_timezone_x2", "6");
            reg.put("user_gender_id", "0");
            reg.put("submit", "Email указан верно");
            final HttpResponse response = pp.executeRequestMultipart(RegisterActivity.regUrl(), buildParams(reg));

            final Bundle d = new Bundle();
            // Any status other than 200, such as 302 or 500, fails before the body is read, with
            // an exception whose message is just the numeric code.
            if (response.getStatusLine().getStatusCode() != 200) {
                return new TaskResult(new Exception(String.valueOf(response.getStatusLine().getStatusCode())));
            } else {
                final String r = MainActivity.convertStreamToString(response.getEntity().getContent());

                ContentParser contentParser = new ContentParser();

                String error = contentParser.getRegErrorInfo(r);

                // A parsed error message wins; only when it is null or empty is the success text
                // looked for.
                if (error != null && !error.isEmpty()) {
                    d.putBoolean("success", false);
                    d.putString("info", error);
                    return new TaskResult(null, d);
                } else {
                    String success = contentParser.getRegSuccessInfo(r);
                    // Only null counts as absent here, so an empty success string still reports
                    // success.
                    if (success != null) {
                        d.putBoolean("success", true);
                        d.putString("info", success);
                        return new TaskResult(null, d);
                    }

                    // Neither an error nor a success text was found in the page, so a generic
                    // failure message is returned.
                    d.putBoolean("success", false);
                    d.putString("info", "Неизвестная ошибка. Попробуйте повторить позднее");
                    return new TaskResult(null, d);
                }
            }
        } catch (final Exception e) {
            // Network, parsing and any other failure, including a null captcha, all end up as an
            // error result here.
            return new TaskResult(e);
        }
    }

    /**
     * Returns Utils.map2post(params) for a BackendConfig, for a RemoteBackendConfig with a current
     * config, or for an AutoConfig whose current config is such a RemoteBackendConfig; every other
     * case gets a multipart body.
     */
    private HttpEntity buildParams(final Map<String, String> params) {
        Config cfg = App.get().getConnection().getConfig();
        if (cfg instanceof BackendConfig) {
            return Utils.map2post(params);
        }
        if (cfg instanceof RemoteBackendConfig && ((RemoteBackendConfig) cfg).getCurrentConfig() != null) {
            return Utils.map2post(params);
        }
        if (cfg instanceof AutoConfig) {
            // AutoConfig is unwrapped one level; if it wraps a plain BackendConfig, the check
            // below does not match and the code falls through to multipart.
            cfg = ((AutoConfig)cfg).getCurrentConfig();
            if (cfg instanceof RemoteBackendConfig && ((RemoteBackendConfig) cfg).getCurrentConfig() != null) {
                return Utils.map2post(params);
            }
        }

        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Each value is encoded below as text/plain in cp1251, so Cyrillic values such as the
        // submit label are sent in that single-byte charset.
        builder.setCharset(Charset.forName("windows-1251"));

        for (final String key : params.keySet()) {
            final String value = params.get(key);
            // Null values are left out entirely rather than sent as empty parts.
            if (value == null) {
                continue;
            }

            builder.addPart(key, new StringBody(value, ContentType.TEXT_PLAIN.withCharset("cp1251")));
        }

        return builder.build();
    }
}
