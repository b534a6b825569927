/*
 * Gives one shared entry point for pushing a local file to a remote server. transferTo builds a
 * push request and hands it to FTS, blocking until FTS returns the transfer's status.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.components.fts.FTRequest;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.FTStatus;
import com.adventnet.wms.servercommon.components.fts.RemoteFile;

/**
 * The files of this server as other servers reach them.
 */
public class FileSystem {

    /**
     * Created eagerly; getFS always returns this same instance.
     */
    private static final FileSystem FS = new FileSystem();

    public static FileSystem getFS() {
        return FS;
    }

    /**
     * Pushes the local file to the remote end through FTS, on the given process channel.
     */
    public FTStatus transferTo(String processChannel, String localFilePath, RemoteFile remoteFile) throws Exception {
        // FTS throws FTException when the local path is not a regular file; the status it returns
        // carries the remote side's answer.
        return FTS.transferFile(new FTRequest(localFilePath, remoteFile, processChannel, false));
    }
}
