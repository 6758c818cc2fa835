/*
 * Opens the registration form by posting the agreement fields to the given page, then extracts the
 * registration captcha from the reply. On success it returns a Bundle filled with the captcha
 * fields. A non-200 status, a page without a captcha, or any exception returns an error result
 * instead.
 */
package com.alvotro.torba.tasks;

import android.net.Uri;
import android.os.Bundle;

import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.util.Map;

public class PreRegisterTask extends ProxyResultTask<TaskResult> {
    private final ProxyProcessor pp;
    private final String pageUrl;

    public PreRegisterTask(ProxyProcessor pp, String pageUrl) {
        this.pp = pp;
        this.pageUrl = pageUrl;
    }

    @Override
    protected TaskResult doInBackground() {
        try {
            // The fields are appended with "&", so pageUrl is expected to already contain a query
            // string.
            String url = pageUrl + "&form_token=1&reg_agreed=1";

            Uri u = Uri.parse(url);
            UrlEncodedFormEntity params = Utils.get2post(u);
            // Unlike LoginTask, the full URL is sent with its query intact, and the same fields
            // are also posted as the form body.
            HttpResponse response = pp.executeRequest(url, null, params);
            Bundle bundle = new Bundle();
            if (response.getStatusLine().getStatusCode() == 200) {
                String body = MainActivity.convertStreamToString(response.getEntity().getContent());
                Map<String, String> captchaData = findCaptchaReg(body);
                if (captchaData == null) {
                    // A page without a captcha counts as failure, because the caller needs those
                    // fields to register.
                    return new TaskResult(new Exception("Captcha not found"));
                } else {
                    for (String key : captchaData.keySet()) {
                        bundle.putString(key, captchaData.get(key));
                    }
                }
            } else {
                // The error message is the response's toString, not its body.
                return new TaskResult(new Exception(response.toString()));
            }
            return new TaskResult(null, bundle);
        } catch (Exception e) {
            return new TaskResult(e);
        }
    }

    private Map<String, String> findCaptchaReg(String body) {
    	return new ContentParser().findCaptchaReg(body);
    }
}
