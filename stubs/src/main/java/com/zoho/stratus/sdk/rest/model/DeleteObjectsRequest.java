// Stand-in for the object-store SDK (no registry serves it).
package com.zoho.stratus.sdk.rest.model;

public class DeleteObjectsRequest extends ObjectRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RequestBuilder<Builder, DeleteObjectsRequest> {
        Builder() {
            super(new DeleteObjectsRequest());
        }
    }
}
