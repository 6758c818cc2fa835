/*
 * Sends every request to one relay server rather than to the target: each call POSTs a form to
 * backendUrl plus a fixed path, and the form describes the real request as fields. The target uri
 * goes in Base64 under "path" and the wanted verb under "method". Headers are sent as a JSON
 * object, and form parameters as a JSON object of Base64 values. fillMetaParams then adds client
 * details, a timestamp and a token hashed over every field. The config supplies both the request
 * settings and the client that sends the form.
 */
package com.alvotro.torba.network.conn;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.helper.CommonHelper;
import com.alvotro.torba.helper.SimpleSHA1;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.Rutracker;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackendConnection extends Connection {
    /**
     * Appended to backendUrl for all three request kinds.
     */
    private final String TARGET_PATH = "/api/v1/target";
    private final String CODE_PAGE = "";
    /**
     * Used verbatim as the prefix, so a trailing slash here would give a double slash before the
     * path.
     */
    private final String backendUrl;

    public BackendConnection(String backendUrl) {
        super();
        this.backendUrl = backendUrl;
    }

    @Override
    public HttpResponse executeRequest(String uri, Map<String, String> additionalHeaders, HttpEntity params) throws IOException {
        assertConfigForNull();
        HttpClientContext context = HttpClientContext.create();
        HttpPost httpPost = new HttpPost(backendUrl + TARGET_PATH);

        // Timeouts and any proxy come from the config and govern the POST to the relay.
        RequestConfig requestConfig = config.getRequestConfigBuilder()
                .build();
        httpPost.setConfig(requestConfig);

        Map<String, String> map_params = new LinkedHashMap<>();

        map_params.put("path", toBase64(uri));
        map_params.put("method", "post");

        Map<String, String> headers = new LinkedHashMap<>();

        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Charset", "UTF-8");
        headers.put("Accept-Encoding", "gzip, deflate, sdch");
        headers.put("Accept-Language", "ru,ru-RU,en-US;q=0.8,en;q=0.6");
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The stored cookie is passed on only when one exists and the uri passes the site check.
        String cook = CookieManager.get();
        if (cook != null && Rutracker.isRutracker(uri))
            headers.put("Cookie", cook);
        headers.put("Referer", MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/index.php");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.87 Safari/537.36");

        // Extra headers go in last, so a caller's value replaces a default of the same name while
        // keeping its place in the order.
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> me : additionalHeaders.entrySet()) {
                headers.put(me.getKey(), me.getValue());
            }
        }

        map_params.put("headers", makeJsonFromMap(headers));

        try {
            Map<String, String> mParams = new LinkedHashMap<>();

            // Names stay as they are and each value is Base64-encoded separately; for example,
            // a=1&b=2 gives keys a and b holding the encodings of 1 and 2.
            for (NameValuePair nvp : URLEncodedUtils.parse(params)) {
                mParams.put(nvp.getName(), toBase64(nvp.getValue()));
            }
            map_params.put("params", makeJsonFromMap(mParams));
        } catch (Exception e) {
            map_params.put("params", "");
        }

        // Must run after every other field is in place, since the token covers the values present
        // at that moment.
        fillMetaParams(map_params);

        httpPost.setEntity(Utils.map2post(map_params, CODE_PAGE));

        // A new client is built from the config for each request.
        return config.getHttpClientBuilder().build().execute(httpPost, context);
    }

    @Override
    public HttpResponse executeGetRequest(String uri) throws IOException {
        assertConfigForNull();
        HttpClientContext context = HttpClientContext.create();
        HttpPost httpPost = new HttpPost(backendUrl + TARGET_PATH);

        RequestConfig requestConfig = config.getRequestConfigBuilder()
                .build();
        httpPost.setConfig(requestConfig);

        Map<String, String> map_params = new LinkedHashMap<>();

        map_params.put("path", toBase64(uri));
        map_params.put("method", "get");

        Map<String, String> headers = new LinkedHashMap<>();

        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Charset", "UTF-8");
        headers.put("Accept-Encoding", "gzip, deflate, br");
        headers.put("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.87 Safari/537.36");

        map_params.put("headers", makeJsonFromMap(headers));
        map_params.put("params", "");

        fillMetaParams(map_params);

        httpPost.setEntity(Utils.map2post(map_params, CODE_PAGE));

        return config.getHttpClientBuilder().build().execute(httpPost, context);
    }

    private String makeJsonFromMap(Map<?,?> jsonMap) {
        // Gson writes keys in the LinkedHashMap's insertion order.
        Gson gson = new Gson();
        return gson.toJson(jsonMap);
    }
    
    /**
     * Encodes the text's windows-1251 bytes with Android's DEFAULT flags, and characters missing
     * from that charset become replacement bytes. If the charset were unsupported, the result
     * would be the encoding of zero bytes. A null input throws.
     */
    private String toBase64(String encParam) {
        byte[] binaryData = new byte[0];
        try {
            binaryData = encParam.getBytes("windows-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(binaryData, Base64.DEFAULT);
    }

    @Override
    public HttpResponse executeRequestMultipart(String uri, HttpEntity params) throws IOException {
        assertConfigForNull();
        HttpClientContext context = HttpClientContext.create();
        HttpPost httpPost = new HttpPost(backendUrl + TARGET_PATH);

        RequestConfig requestConfig = config.getRequestConfigBuilder()
                .build();
        httpPost.setConfig(requestConfig);

        Map<String, String> map_params = new LinkedHashMap<>();

        map_params.put("path", toBase64(uri));
        // The body is read as name=value pairs, as in executeRequest. When that fails, params is
        // sent empty.
        map_params.put("method", "post-multipart");

        Map<String, String> headers = new LinkedHashMap<>();

        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Encoding", "gzip, deflate, br");
        headers.put("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("Host", MainActivity.baseHost());
        headers.put("Pragma", "no-cache");
        // Here the target uri itself is the referer, and Host names the base host.
        headers.put("Referer", uri);
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.87 Safari/537.36");

        map_params.put("headers", makeJsonFromMap(headers));

        try {
            Map<String, String> mParams = new LinkedHashMap<>();

            for (NameValuePair nvp : URLEncodedUtils.parse(params)) {
                mParams.put(nvp.getName(), toBase64(nvp.getValue()));
            }
            map_params.put("params", makeJsonFromMap(mParams));
        } catch (Exception e) {
            map_params.put("params", "");
        }

        fillMetaParams(map_params);

        httpPost.setEntity(Utils.map2post(map_params, CODE_PAGE));

        return config.getHttpClientBuilder().build().execute(httpPost, context);
    }

    private void fillMetaParams(Map<String, String> params) {
        // client_ver is fixed at 20, not read from the package.
        params.put("client_ver"     , String.valueOf(20));
        params.put("client_package" , getInstallPackage());
        params.put("client_store"   , String.valueOf(CommonHelper.isStoreVersion(App.get())));
        params.put("client_variant" , "release" + (App.getAccountManager().isGuest() ? "_guest" : ""));
        params.put("timestamp"      , String.valueOf(System.currentTimeMillis()));
        // Receives the whole request map, not just these meta fields. It runs before "token" is
        // added, so the token does not cover itself.
        params.put("token"          , generateToken(params));
    }

    // Token is the SHA-1 of all meta values joined with a shared salt
    private String generateToken(Map<String, String> params) {
        // Values are joined in insertion order, so adding or reordering any put earlier in a
        // request changes the token; for example, values x and y give x|y| followed by the salt.
        String s = TextUtils.join("|", params.values()) + "|YOUR_TOKEN_SALT";
        try {
            return SimpleSHA1.SHA1(s);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws, and the token is then empty.
        return "";
    }

    private String getInstallPackage() {
        String str = null;
        try {
            // A null result or any thrown error becomes "unknown".
            str = App.get().getPackageManager().getInstallerPackageName(App.get().getPackageName());
        } catch (Throwable t) {
            Logger.e(t, "");
        }
        return str == null ? "unknown" : str;
    }

    public String getServerUrl() {
        return backendUrl;
    }
}
