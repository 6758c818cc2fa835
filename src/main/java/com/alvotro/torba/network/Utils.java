/*
 * Static helpers that read streams and assets into strings, and turn a URL query or a map into a
 * URL-encoded form body. Others look up MIME types, check connectivity, write text to a file under
 * public Downloads, and read the clipboard. The helpers that read or write catch their I/O and
 * encoding failures, log or print them, and return an empty, null or partial result instead of
 * throwing.
 */
package com.alvotro.torba.network;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Each line is prefixed with "\n", so "a\r\nb" becomes "\na\nb", and a non-empty result starts
     * with a newline. An unsupported encoding leaves the reader null and returns ""; a null
     * encoding uses the platform default charset.
     */
    public static String convertStreamToString(InputStream is, String enc_name) {

        BufferedReader reader = null;
        try {
            if (enc_name != null)
                reader = new BufferedReader(new InputStreamReader(is, enc_name));
            else
                reader = new BufferedReader(new InputStreamReader(is));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            if (reader != null) {
                while ((line = reader.readLine()) != null) {
                    sb.append("\n").append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Values are kept undecoded, and a duplicate key keeps its last value. Only the text between
     * the first and second '=' is kept, so "a=b=c" maps a to "b"; "a=" and "a" map a to "".
     */
    private static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String[] pair = param.split("=", -1);
            map.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return map;
    }

    /**
     * Returns null when the URI has no query parameters; otherwise passes the still-encoded query
     * on, so map2post does the decoding.
     */
    public static UrlEncodedFormEntity get2post(Uri uri) {
        if (uri.getQueryParameterNames().isEmpty()) return null;
        Logger.d("Getting URL parameters from URL " + uri.toString());
        return get2post(uri.getEncodedQuery());
    }

    /**
     * Parses a raw query string and builds the form with map2post's default windows-1251 encoding.
     */
    public static UrlEncodedFormEntity get2post(String uri) {
        return map2post(getQueryMap(uri));
    }

    /**
     * With a non-empty encoding, each value is URL-decoded with it and the entity re-encodes with
     * the same charset, so "a+b" is decoded to "a b" and sent as "a+b" again. With a null or empty
     * encoding, values stay as given and the entity's default charset applies. Parameter order
     * follows the map's iteration, not the original query. An unsupported charset keeps the value
     * undecoded and, at the entity step, returns null.
     */
    public static UrlEncodedFormEntity map2post(Map<String, String> params, String requestEncoding) {
        List<NameValuePair> nvps = new ArrayList<>();
        Boolean needEncoding = requestEncoding != null && !requestEncoding.isEmpty();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            String value = param.getValue();
            if (needEncoding) {
                try {
                    value = URLDecoder.decode(value, requestEncoding);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            nvps.add(new BasicNameValuePair(key, value));
        }
        UrlEncodedFormEntity post = null;
        try {
            if (needEncoding) {
                post = new UrlEncodedFormEntity(nvps, requestEncoding);
            } else {
                post = new UrlEncodedFormEntity(nvps);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return post;
    }

    public static UrlEncodedFormEntity map2post(Map<String, String> params) {
        return map2post(params, "windows-1251");
    }

    /**
     * Lines are joined with no separator, so "a\nb" loads as "ab". On a read failure the partial
     * text is discarded and "" is returned.
     */
    public static String loadFromAsset(Context context, String name) {
        StringBuffer buf = new StringBuffer();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name)))) {
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            Logger.e(e, e.toString());
            buf.setLength(0);
        }

        return buf.toString();
    }

    /**
     * Content URIs ask the ContentResolver; any other URI is looked up by its lowercased file
     * extension. The result is null when the type is unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void writeToFile(String data, String filename) {
        // Files go to a torba_temp folder inside the public Downloads directory, which is created
        // along with its parents when absent.
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/torba_temp");
        if (!downloadsDirectory.exists()) {
            downloadsDirectory.mkdirs();
        }
        File statusFile = new File(downloadsDirectory, filename);

        try {
            statusFile.createNewFile();
            // FileOutputStream truncates an existing file, so a repeated name is overwritten. Text
            // is written in the platform default charset, and failures are only logged.
            FileOutputStream fOut = new FileOutputStream(statusFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
            Logger.d("mylog File saved successfully: " + statusFile.getAbsolutePath());
        } catch (IOException e) {
            Logger.e(e, e.toString());
        }
    }

    public static String getClipboardContent(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String result = "";

        // Only the first clip item's text is read, trimmed; no clip, no first item or no text
        // gives "".
        if (clipboardManager.getPrimaryClip() != null &&
                clipboardManager.getPrimaryClip().getItemAt(0) != null &&
                clipboardManager.getPrimaryClip().getItemAt(0).getText() != null)
            result = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString().trim();

        return result;
    }

}
