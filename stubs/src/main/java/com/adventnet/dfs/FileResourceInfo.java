// Stand-in for the DFS client library (no registry serves it): a file and the resource it was written as.
package com.adventnet.dfs;

public class FileResourceInfo {

    final String filePath, resourceId;

    public FileResourceInfo(String filePath, String resourceId) {
        this.filePath = filePath;
        this.resourceId = resourceId;
    }
}
