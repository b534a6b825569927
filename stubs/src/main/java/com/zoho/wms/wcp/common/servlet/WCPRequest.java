// Stand-in for the outside WCP library's request (no registry serves it): a path, headers (read back as params), data and a timeout in seconds.
package com.zoho.wms.wcp.common.servlet;

import java.util.Hashtable;

public class WCPRequest {

    private final String url;
    private final Hashtable<String, String> headers = new Hashtable<>();
    private String data;
    private int timeOut = 30;

    public WCPRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public String getParam(String name) {
        return headers.get(name);
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setTimeOut(int seconds) {
        this.timeOut = seconds;
    }

    public int getTimeOut() {
        return timeOut;
    }
}
