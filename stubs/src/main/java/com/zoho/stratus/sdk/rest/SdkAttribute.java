// Stand-in for the object-store SDK (no registry serves it): keys of request attributes.
package com.zoho.stratus.sdk.rest;

import com.zoho.stratus.sdk.rest.oauth2.Credential;

public final class SdkAttribute<T> {

    public static final SdkAttribute<Credential> CREDENTIAL = new SdkAttribute<>();

    private SdkAttribute() {
    }
}
