// Stand-in for the write-intercepting WebView library's request class (not served by any registry):
// a WebView request together with the body the page wrote for it.
package com.velrovan.writeinterceptingwebview;

import android.net.Uri;

import java.util.Map;

public class WriteHandlingWebResourceRequest {
    private final Uri url;
    private final String method;
    private final Map<String, String> requestHeaders;
    private final String ajaxData;

    WriteHandlingWebResourceRequest(Uri url, String method, Map<String, String> requestHeaders, String ajaxData) {
        this.url = url;
        this.method = method;
        this.requestHeaders = requestHeaders;
        this.ajaxData = ajaxData;
    }

    public Uri getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * The body the page sent with an XHR or a POST form (form-encoded), or null when it sent none.
     */
    public String getAjaxData() {
        return ajaxData;
    }
}
