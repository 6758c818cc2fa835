/*
 * Asks the forum to send a password reminder for an email address, optionally answering a captcha.
 * doInBackground builds a profile.php sendpassword URL, posts it as a form through the
 * ProxyProcessor, then parses the page with ContentParser. The result Bundle carries a success
 * flag and a message. The message is the site's error text, its success text, or a generic one
 * when neither is found.
 */
package com.alvotro.torba.tasks;

import android.net.Uri;
import android.os.Bundle;

import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.net.URLEncoder;

public class ForgetTask extends ProxyResultTask<TaskResult> {
    private final ProxyProcessor pp;
    private final String email;
    private final LoginActivity.CaptchaInfo lastCaptcha;

    public ForgetTask(ProxyProcessor pp, String email, LoginActivity.CaptchaInfo lastCaptcha) {
        this.pp = pp;
        this.email = email;
        this.lastCaptcha = lastCaptcha;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // Every query value is encoded as windows-1251 rather than UTF-8.
            String url = MainActivity.defaultProtocol() +
                    MainActivity.baseHost() +
                    "/forum/profile.php?mode=sendpassword" +
                    "&user_email=" + URLEncoder.encode(email, "windows-1251");
            // The captcha's code names the answer field: sid s, code c1 and answer 42 add
            // &cap_sid=s&c1=42.
            if (lastCaptcha != null) {
                url += "&cap_sid=" + URLEncoder.encode(lastCaptcha.sid, "windows-1251") + "&" +
                        URLEncoder.encode(lastCaptcha.code, "windows-1251") +
                        "=" + URLEncoder.encode(lastCaptcha.userValue, "windows-1251");
            }
            url += "&submit=" + URLEncoder.encode("Отправить", "windows-1251");
            UrlEncodedFormEntity entity = Utils.get2post(Uri.parse(url));
            HttpResponse response = pp.executeRequest(url, null, entity);
            Bundle result = new Bundle();
            // A non-200 status returns an error with an empty Bundle.
            if (response.getStatusLine().getStatusCode() != 200) {
                return new TaskResult(new Exception("Network error, code: " + response.getStatusLine().getStatusCode()), result);
            } else {
                String bodyResponse = MainActivity.convertStreamToString(response.getEntity().getContent());
                ContentParser parser = new ContentParser();
                String regError = parser.getRegErrorInfo(bodyResponse);
                // A non-empty error message wins over any success text on the same page.
                if (regError != null && !regError.isEmpty()) {
                    result.putBoolean("success", false);
                    result.putString("info", regError);
                    return new TaskResult(null, result);
                }
                // this should be checked last
                String regInfo = parser.getRegSuccessInfo(bodyResponse);
                if (regInfo != null) {
                    result.putBoolean("success", true);
                    result.putString("info", regInfo);
                    return new TaskResult(null, result);
                }
                // When neither text is found, the result is reported as a failure with a fixed
                // unknown-error message.
                result.putBoolean("success", false);
                result.putString("info", "Неизвестная ошибка. Попробуйте повторить позднее");
                return new TaskResult(null, result);
            }
        } catch (Exception e) {
            // Exceptions return no Bundle, so the success and info keys are absent.
            return new TaskResult(e);
        }
    }
}
