// Stand-in for the object-store SDK (no registry serves it): a listed object's key and size.
package com.zoho.stratus.sdk.rest.model;

public class ObjectSummary {

    private final String key;
    private final long size;

    public ObjectSummary(String key, long size) {
        this.key = key;
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }
}
