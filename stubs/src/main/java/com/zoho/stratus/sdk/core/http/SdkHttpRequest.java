// Stand-in for the object-store SDK (no registry serves it): an outgoing request as a signer sees it.
package com.zoho.stratus.sdk.core.http;

import java.util.HashMap;

public class SdkHttpRequest {

    private final HashMap<String, String> queryParameters = new HashMap<>();

    public SdkHttpRequest putRawQueryParameter(String name, String value) {
        queryParameters.put(name, value);
        return this;
    }
}
