// Stand-in for the DFS client library's deletion report (no registry serves it).
package org.apache.hadoop.dfs;

import java.util.List;

public class FailedDeletionInfo {

    private final List<String> filenames;

    public FailedDeletionInfo(List<String> filenames) {
        this.filenames = filenames;
    }

    public String getResult() {
        return filenames.isEmpty() ? "success" : "failed";
    }

    public List<String> getFilenames() {
        return filenames;
    }
}
