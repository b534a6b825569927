/*
 * Callback that the FTS servlet calls for each on_complete request.
 */
package com.adventnet.wms.servercommon.components.fts;

/**
 * Told on the serving side when a remote server has fetched one of this server's files.
 */
public interface FTGetListener {

    void onGet(FTRequest request);
}
