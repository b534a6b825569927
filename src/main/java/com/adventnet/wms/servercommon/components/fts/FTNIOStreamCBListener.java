/*
 * Receives the HTTP callbacks of one GET data leg: onResponse, then onData any number of times,
 * then onComplete or onError. It writes the body into the temp file. A non-200 status marks the
 * leg as failed, and later data is then dropped. At the end, end() closes the stream and deletes
 * the temp file after any failure, and the connection is signalled in every case.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.nioclient.http.HttpResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the body of a GET's data leg to the temp file and wakes the connection at the end. A
 * failed leg leaves no temp file, so moving it into place fails.
 */
public class FTNIOStreamCBListener implements HttpResponseListener {

    private static final Logger LOGGER = Logger.getLogger(FTNIOStreamCBListener.class.getName());

    private final FTStatus status;
    private final String tempFilePath, streamId;
    private final FileInfo fileInfo;
    private final FTNIOConnection connection;
    private FileOutputStream out;
    /**
     * Set by a non-200 status or by a write or close error; once it is true, no byte is written
     * and the temp file is removed at the end.
     */
    private boolean failed;

    public FTNIOStreamCBListener(FTStatus status, String tempFilePath, FileInfo fileInfo, String streamId, FTNIOConnection connection) {
        this.status = status;
        this.tempFilePath = tempFilePath;
        this.fileInfo = fileInfo;
        this.streamId = streamId;
        this.connection = connection;
    }

    @Override
    public void onResponse(int statusCode) {
        failed = statusCode != 200;
        if (failed) {
            status.setStatus("Remote answered " + statusCode);
        }
    }

    @Override
    public void onData(byte[] data, int length) {
        try {
            if (!failed) {
                // The file is opened on the first chunk, after its parent folders are made, so a
                // failed status never creates it.
                if (out == null) {
                    new File(tempFilePath).getParentFile().mkdirs();
                    out = new FileOutputStream(tempFilePath);
                }
                out.write(data, 0, length);
            }
        } catch (IOException e) {
            onError(e);
        }
    }

    @Override
    public void onComplete() {
        try {
            // A 200 answer with an empty body still leaves an empty temp file, so the later move
            // into place finds a file.
            if (out == null && !failed) {
                new FileOutputStream(tempFilePath).close();
            }
        } catch (IOException e) {
            failed = true;
        }
        try {
            end();
            // The size is read from the file on disk; after a failure the file has been deleted,
            // and File.length gives 0 for a missing file.
            fileInfo.setSize(new File(tempFilePath).length());
        } finally {
            // Kept in finally so the connection is signalled even if end or setSize throws.
            connection.signal();
        }
    }

    @Override
    public void onError(Exception e) {
        LOGGER.log(Level.SEVERE, "FTS GET--> data leg failed, streamId=" + streamId, e);
        failed = true;
        status.setStatus("Data leg failed - " + e.getMessage());
        end();
        connection.signal();
    }

    private void end() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            failed = true;
        }
        if (failed) {
            new File(tempFilePath).delete();
        }
    }
}
