/*
 * Records one load-test request: its target DC and cluster, the start time taken at construction,
 * the end time set by requestEnded, and the transfer's FTStatus once it is set.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTStatus;

/**
 * One load-test request: where it goes, when it started and ended, and its transfer's status.
 */
public class FTSLoadTestStatus {

    private final String dc, cluster;
    private final long startTime = System.currentTimeMillis();
    private volatile long endTime = -1;
    /**
     * Null until setStatus is called; volatile so a reporting thread sees it.
     */
    private volatile FTStatus status;

    public FTSLoadTestStatus(String dc, String cluster) {
        this.dc = dc;
        this.cluster = cluster;
    }

    public String getDc() {
        return dc;
    }

    public String getCluster() {
        return cluster;
    }

    public FTStatus getStatus() {
        return status;
    }

    public void setStatus(FTStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * -1 until the request ends.
     */
    public long getTimeTaken() {
        // Example: started at 2000 and ended at 2600 gives 600 ms.
        return endTime < 0 ? -1L : endTime - startTime;
    }

    public void requestEnded() {
        endTime = System.currentTimeMillis();
    }

    public String getStatusMsg() {
        // Joins the code and the text with a space, for example 409 followed by the "File exists"
        // message.
        return status == null ? "no status" : status.getStatusCode() + " " + status.getStatus();
    }
}
