// Stand-in for the DFS client library (no registry serves it): where a write was stored.
package com.adventnet.dfs;

public class WriteResponse {

    private final String blockId, resourceId;

    WriteResponse(String blockId, String resourceId) {
        this.blockId = blockId;
        this.resourceId = resourceId;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
