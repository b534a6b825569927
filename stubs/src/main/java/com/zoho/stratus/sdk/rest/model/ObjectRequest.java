// Stand-in for the object-store SDK (no registry serves it): the fields that the requests share, and their fluent builder.
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

import java.io.InputStream;

public abstract class ObjectRequest {

    String bucketName, key, prefix = "";
    InputStream content;
    long expiresAfter;
    boolean replaceExisting;
    RequestOverrideConfiguration overrideConfiguration;

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getPrefix() {
        return prefix;
    }

    public RequestOverrideConfiguration getOverrideConfiguration() {
        return overrideConfiguration;
    }

    @SuppressWarnings("unchecked")
    public abstract static class RequestBuilder<B extends RequestBuilder<B, R>, R extends ObjectRequest> {
        final R request;

        RequestBuilder(R request) {
            this.request = request;
        }

        public B bucketName(String bucketName) {
            request.bucketName = bucketName;
            return (B) this;
        }

        public B key(String key) {
            request.key = key;
            return (B) this;
        }

        public B prefix(String prefix) {
            request.prefix = prefix;
            return (B) this;
        }

        public B overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            request.overrideConfiguration = overrideConfiguration;
            return (B) this;
        }

        public R build() {
            return request;
        }
    }
}
