// Stand-in for the object-store SDK (no registry serves it): signs each outgoing request.
package com.zoho.stratus.sdk.core.signer;

import com.zoho.stratus.sdk.core.http.SdkHttpRequest;

import java.util.Map;

public interface Signer {

    void sign(SdkHttpRequest request, Map<String, Object> attributes);
}
