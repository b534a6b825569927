/*
 * Tracks one transfer from creation to end. FTS fills in progress, status text and code while the
 * transfer runs, and calls ended once it stops; after that, getTimeTaken gives the elapsed
 * milliseconds. The stream id and file path are read through the request, so they show whatever
 * FTS set on it.
 */
package com.adventnet.wms.servercommon.components.fts;

/**
 * The state of one transfer: progress, status text and code (200 done, 101 refused by the
 * remote), and when it started and ended.
 */
public class FTStatus {

    private final FTRequest request;
    private final String tempFilePath, type;
    /**
     * Taken when the object is built, which is when FTS registers the transfer.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * volatile, like the fields below, so threads that read the status map see updates made by the
     * transfer's thread.
     */
    private volatile long endTime = -1;
    private volatile int progressPercentage, statusCode;
    private volatile String status = "Created";

    /**
     * type is "get" or "put"; tempFilePath is where a fetched file is written before it is moved
     * into place.
     */
    public FTStatus(FTRequest request, String tempFilePath, String type) {
        this.request = request;
        this.tempFilePath = tempFilePath;
        this.type = type;
    }

    public FTRequest getFTRequest() {
        return request;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getStreamId() {
        return request.getStreamId();
    }

    /**
     * The file on this server.
     */
    public String getFilePath() {
        // The path as it appears in the request; for a fetch it may be relative to the data home.
        return request.getLocalFilePath();
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * -1 while the transfer runs.
     */
    public long getTimeTaken() {
        // Example: started at 1000 and ended at 1750 gives 750 ms.
        return endTime < 0 ? -1L : endTime - startTime;
    }

    /**
     * Package-private, so only transfer code marks the end; a second call moves the end time
     * forward.
     */
    void ended() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Example: "get", then the stream id, then 409 and the "File exists" text.
        return type + " " + getStreamId() + " " + statusCode + " " + status;
    }
}
