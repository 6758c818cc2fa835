package com.alvotro.torba.network.handler;

import java.io.InputStream;

/**
 * State of one request, shared by every handler of the chain. The request id stays null until
 * LoggerHandler sets it.
 */
public class RequestContext {
    private String requestId;
    private String responseBody;
    private InputStream inputStream;
    private String encoding;
    private String mime;
    private boolean ajax;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * True once a decoded body has been stored; otherwise only the raw stream is there.
     */
    public boolean isResponseExists() {
        return responseBody != null;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public boolean isAjax() {
        return ajax;
    }

    public void setAjaxFlag(boolean ajax) {
        this.ajax = ajax;
    }
}
