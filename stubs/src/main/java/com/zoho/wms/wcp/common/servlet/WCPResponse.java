// Stand-in for the outside WCP library's response (no registry serves it): a code, its text and data; sendResponse hands it to the transport.
package com.zoho.wms.wcp.common.servlet;

import java.util.concurrent.CompletableFuture;

public class WCPResponse {

    private final int responseCode;
    private final String responseStr;
    private String responseData;
    private final CompletableFuture<WCPResponse> sent = new CompletableFuture<>();

    public WCPResponse() {
        this(200, "OK", null);
    }

    public WCPResponse(int responseCode, String responseStr, String responseData) {
        this.responseCode = responseCode;
        this.responseStr = responseStr;
        this.responseData = responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getResponseData() {
        return responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void sendResponse() {
        sent.complete(this);
    }

    /**
     * Completes when the servlet has called sendResponse.
     */
    public CompletableFuture<WCPResponse> whenSent() {
        return sent;
    }
}
