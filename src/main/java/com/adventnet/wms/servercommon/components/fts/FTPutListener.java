/*
 * Callback that the FTS servlet calls after it fetches each pushed file.
 */
package com.adventnet.wms.servercommon.components.fts;

/**
 * Told on the receiving side when a file pushed by a remote server has been fetched.
 */
public interface FTPutListener {

    void onPut(FTStatus status);
}
