/*
 * A load-test listener that the FTS servlet calls after it fetches a file pushed to this server;
 * it logs the local path and the fetch's code and text, whether the fetch succeeded or failed.
 */
package com.adventnet.wms.servercommon.components.fts.ftsloadtest;

import com.adventnet.wms.servercommon.components.fts.FTPutListener;
import com.adventnet.wms.servercommon.components.fts.FTStatus;

import java.util.logging.Logger;

/**
 * Logs each file that a remote server pushed to this one.
 */
public class FTSPutListenerImpl implements FTPutListener {

    private static final Logger LOGGER = Logger.getLogger(FTSPutListenerImpl.class.getName());

    @Override
    public void onPut(FTStatus status) {
        LOGGER.info("SH FTS --> file pushed by a remote server, file=" + status.getFilePath() + " status=" + status.getStatusCode() + " " + status.getStatus());
    }
}
