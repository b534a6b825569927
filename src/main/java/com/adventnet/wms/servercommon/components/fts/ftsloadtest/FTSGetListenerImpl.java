/*
 * A load-test listener that the FTS servlet calls for each on_complete request; it only logs the
 * remote path and stream id of the file that was fetched from this server.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTGetListener;
import com.adventnet.wms.servercommon.components.fts.FTRequest;

import java.util.logging.Logger;

/**
 * Logs each file that a remote server fetched from this one.
 */
public class FTSGetListenerImpl implements FTGetListener {

    private static final Logger LOGGER = Logger.getLogger(FTSGetListenerImpl.class.getName());

    @Override
    public void onGet(FTRequest request) {
        LOGGER.info("SH FTS --> file fetched by a remote server, file=" + request.getRemoteFilePath() + " streamId=" + request.getStreamId());
    }
}
