// Stand-in for the object-store SDK (no registry serves it): one page of a listing.
package com.zoho.stratus.sdk.rest.model;

import java.util.List;

public class ObjectListing {

    private final List<ObjectSummary> contents;

    public ObjectListing(List<ObjectSummary> contents) {
        this.contents = contents;
    }

    public List<ObjectSummary> getContents() {
        return contents;
    }
}
