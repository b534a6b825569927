// Stand-in for the object-store SDK (no registry serves it): request attributes such as the OAuth2 credential.
package com.zoho.stratus.sdk.core.http;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.SdkAttribute;

import java.util.HashMap;

public final class SdkRequestOverrideConfiguration extends RequestOverrideConfiguration {

    private final HashMap<SdkAttribute<?>, Object> attributes;

    private SdkRequestOverrideConfiguration(HashMap<SdkAttribute<?>, Object> attributes) {
        this.attributes = attributes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(SdkAttribute<T> key) {
        return (T) attributes.get(key);
    }

    public static final class Builder {
        private final HashMap<SdkAttribute<?>, Object> attributes = new HashMap<>();

        public <T> Builder putAttribute(SdkAttribute<T> key, T value) {
            attributes.put(key, value);
            return this;
        }

        public SdkRequestOverrideConfiguration build() {
            return new SdkRequestOverrideConfiguration(attributes);
        }
    }
}
