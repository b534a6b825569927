// Stand-in for the object-store SDK (no registry serves it): an upload, its content and time to live in ms.
package com.zoho.stratus.sdk.rest.model;

import java.io.InputStream;

public class PutObjectRequest extends ObjectRequest {

    public static Builder builder() {
        return new Builder();
    }

    public InputStream getContent() {
        return content;
    }

    public long getExpiresAfter() {
        return expiresAfter;
    }

    public boolean isReplaceExisting() {
        return replaceExisting;
    }

    public static class Builder extends RequestBuilder<Builder, PutObjectRequest> {
        Builder() {
            super(new PutObjectRequest());
        }

        /**
         * The stream is read while the request runs; the caller closes it.
         */
        public Builder contentByteStream(InputStream content, boolean closeAfterRead) {
            request.content = content;
            return this;
        }

        public Builder expiresAfter(long millis) {
            request.expiresAfter = millis;
            return this;
        }

        public Builder replaceExisting() {
            request.replaceExisting = true;
            return this;
        }
    }
}
