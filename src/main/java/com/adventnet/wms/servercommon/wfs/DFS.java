/*
 * Moves WFS file data into and out of DFS, keyed by the scope ID, the serviceName additional
 * property, the DFS file path and, once written, the block ID. write streams an input into a
 * pooled DFSClient, optionally through encryption, and stores the resulting block ID and resource
 * ID back on the WFD; read, deleteFile and isFileExists then need that block ID. Each of these
 * borrows a client from DFSClientPool, unless isFileExists is handed one, and returns it in a
 * finally block, recording timing through WFSStats and logging and counting failures before
 * rethrowing. initialize subscribes the DFS inventory to "wms" and saves it to file, reporting
 * success as a boolean.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.FileResourceInfo;
import com.adventnet.dfs.WriteResponse;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.json.JSONObject;

class DFS {

    private static Logger logger = Logger.getLogger(DFS.class.getName());

    /**
     * True when the WFD is null or lacks anything a write needs: scope ID, entity ID, DFS file
     * path or the serviceName property.
     */
    static Predicate<WFD> predicateWRITE = wfd -> wfd == null || wfd.getScopeID() == null || wfd.getEntityID() == null || wfd.getDfsFilePath() == null || wfd.getAddlProp("serviceName") == null;

    /**
     * Adds the block ID to the write check, since read, delete and existence checks address data
     * by block; a WFD that has not yet been written fails it.
     */
    static Predicate<WFD> predicateDFS = wfd -> predicateWRITE.test(wfd) || wfd.getBlockID() == null;

    /**
     * Synchronized so concurrent callers do not subscribe and save at the same time; failures are
     * logged, counted and reported as false rather than thrown.
     */
    public static synchronized boolean initialize() {
        try {
            TPInventoryManager.DFS.subscribeTo("wms");
            TPInventoryManager.DFS.saveToFile();
            logger.log(Level.INFO, "WFS--> DFS initialized");
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Exception during initialization of DFS", ex);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DFS_NOTINITIALIZE.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.DFS_NOT_INITIALIZE);
        }
        return false;
    }

    /**
     * Validates, streams the input to DFS, reconciles the recorded size and stores the returned
     * block ID on the WFD, which is also the return value. The input stream is closed here once a
     * client has been obtained, and any exception propagates after being logged and counted.
     */
    public static WFD write(WFD wfd, InputStream fis, String encrptionToken) throws Exception {
        if (predicateWRITE.test(wfd)) {
            throw new Exception("Insufficent data, unable to write to DFS, wfd= " + wfd);
        }
        long startTime = System.currentTimeMillis();
        String serviceName = wfd.getAddlProp("serviceName");
        String blockID = null;
        // One buffer of the configured size is reused for every read, so each chunk written is at
        // most that many bytes.
        byte[] buffer = new byte[WFSConfManager.getWriteBufferSize()];

        int bytesRead = -1;
        DFSClient dfsClient = null;

        try {
            // A rewrite of an already written file goes to the grid named by the part of its block
            // ID before the first colon, so a block ID "g1:42" selects "g1"; a new file lets the
            // pool pick the client.
            if (wfd.getBlockID() != null) {
                dfsClient = DFSClientPool.getWriteDFSClientForGrid(wfd.getScopeID(), serviceName, wfd.getBlockID().split(":")[0]);
            } else {
                dfsClient = DFSClientPool.getDFSClientForWrite(wfd.getScopeID(), serviceName, null);
            }
            JSONObject inputJson = new JSONObject();
            inputJson.put("filePath", wfd.getDfsFilePath());
            // overwrite and drWrite are always sent as true; gzipWrite follows the WFD's compress
            // flag, which read passes back when opening the file.
            inputJson.put("overwrite", true);
            inputJson.put("gzipWrite", wfd.isCompress());
            inputJson.put("drWrite", true);

            long size = 0;
            // With a token the data is encrypted under the entity ID on its way into the DFS
            // stream and the WFD is marked encrypted; read decrypts only when it is given a token.
            if (encrptionToken != null) {
                wfd.setEncrypt(true);
                try ( InputStream is = fis) {
                    try ( OutputStream dfsout = FileEncryptAgent.getInstance().getEncryptOutputStream(wfd.getEntityID(), dfsClient.writeAsResource(inputJson), false, encrptionToken)) {
                        while ((bytesRead = is.read(buffer)) != -1) {
                            dfsout.write(buffer, 0, bytesRead);
                            size += bytesRead;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at write Encrypted DFS :: keyFilePath:" + wfd.getDfsFilePath() + "::scopeID:" + wfd.getScopeID(), ex);
                    throw ex;
                }
            } else {
                try ( InputStream is = fis;  OutputStream dfsout = dfsClient.writeAsResource(inputJson)) {
                    while ((bytesRead = is.read(buffer)) != -1) {
                        dfsout.write(buffer, 0, bytesRead);
                        size += bytesRead;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at write DFS :: keyFilePath:" + wfd.getDfsFilePath() + "::scopeID:" + wfd.getScopeID(), ex);
                    throw ex;
                }
            }

            // The byte count actually copied wins over the declared size, except that an empty
            // copy is never treated as a mismatch; declared 500 and copied 480 logs a difference
            // of 20 and sets the size to 480.
            if (size != wfd.getSize() && size != 0) {
                logger.info("WFS-->[ALERT][DFS][WRITE] mismatch in size,storage " + wfd.getStorage() + " entityid " + wfd.getEntityID() + " fileID " + wfd.getSourcePath() + " size diff " + Math.abs(size - wfd.getSize()));
                wfd.setSize(size);
            }

            // The block ID comes from the write response when there is one, which also supplies
            // the resource ID that switches read, delete and exists to resource-based calls;
            // otherwise it is taken from the client.
            WriteResponse writeResponse = dfsClient.getWriteResponse();

            if (writeResponse != null) {
                blockID = writeResponse.getBlockId();
                wfd.putAddlProp("resourceID", writeResponse.getResourceId());
            } else {
                blockID = dfsClient.getBlockId();
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at write DFS :: wfd:" + wfd, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_WRITE_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.DFS_WRITE_FAILED);
            throw e;
        } finally {
            // Runs on failure too: the block ID is stored only if one was obtained, and the client
            // goes back to the pool whether or not the write succeeded. Timing is recorded even
            // when no client was obtained.
            if (dfsClient != null) {
                if (blockID != null) {
                    wfd.setBlockID(blockID);
                } else {
                    logger.log(Level.INFO, "WFS-->[WFS][DFS] Failed to write DFS :: wfd:{0}", new Object[]{wfd});
                }

                DFSClientPool.returnDFSClient(dfsClient);
                dfsClient = null;
            }
            WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), WFSConstants.StorageType.DFS.name(), WFSConstants.Opr.WRITE.name(), System.currentTimeMillis() - startTime);
        }

        return wfd;
    }

    /**
     * Returns the DFS stream, wrapped for decryption when a token is given, after confirming with
     * the same client that the file exists. A missing file is raised as an exception and counted
     * as a read failure by the outer handler.
     */
    public static InputStream read(WFD wfd, String encryptionToken) throws Exception {
        long startTime = System.currentTimeMillis();
        if (predicateDFS.test(wfd)) {
            throw new Exception("Insufficent data, unable to read from DFS, wfd= " + wfd);
        }
        String serviceName = wfd.getAddlProp("serviceName");

        try {
            DFSClient dfsClient = DFSClientPool.getDFSClient(wfd.getScopeID(), serviceName);
            try {
                if (isFileExists(wfd, dfsClient)) {
                    InputStream in;
                    if (wfd.getAddlProp("resourceID") != null) {
                        // A resource ID, as set by write from a write response, makes the read
                        // address the file by path, block and resource ID together.
                        JSONObject inputJson = new JSONObject().put("filePath", wfd.getDfsFilePath()).put("blockId", wfd.getBlockID()).put("resourceId", wfd.getAddlProp("resourceID")).put("gzipWrite", wfd.isCompress());
                        in = dfsClient.read(inputJson);
                    } else {
                        in = dfsClient.read(wfd.getDfsFilePath(), wfd.getBlockID(), true, wfd.isCompress());
                    }
                    if (encryptionToken != null) {
                        return FileEncryptAgent.getInstance().getDecryptInputStream(wfd.getEntityID(), in, false, encryptionToken);
                    }
                    return in;
                } else {
                    throw new Exception("FileNotExist, unable to read from DFS, wfd= " + wfd);
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                // The client goes back to the pool and read timing is recorded on every path,
                // including the successful return.
                if (dfsClient != null) {
                    DFSClientPool.returnDFSClient(dfsClient);
                    dfsClient = null;
                }
                WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), WFSConstants.StorageType.DFS.name(), WFSConstants.Opr.READ.name(), System.currentTimeMillis() - startTime);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at read DFS :: wfd:" + wfd, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_READ_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.DFS_READ_FAILED);
            throw e;
        }
    }

    /**
     * Returns true whenever no exception occurs, including when the file is already absent or DFS
     * reports file names it could not delete; those cases are only logged. The borrowed client is
     * passed to isFileExists so no second client is taken.
     */
    public static boolean deleteFile(WFD wfd) throws Exception {
        DFSClient dfsClient = null;
        if (predicateDFS.test(wfd)) {
            throw new Exception("Insufficent data, unable to delete from DFS, wfd= " + wfd);
        }
        String serviceName = wfd.getAddlProp("serviceName");
        try {
            long startTime = System.currentTimeMillis();
            dfsClient = DFSClientPool.getDFSClient(wfd.getScopeID(), serviceName);
            if (isFileExists(wfd, dfsClient)) {
                FailedDeletionInfo failedInfo = null;
                String resourceID = wfd.getAddlProp("resourceID");
                // With a resource ID the deletion targets that resource of the path; otherwise the
                // path alone is deleted, both within the WFD's block.
                if (resourceID != null) {
                    List<FileResourceInfo> al = new ArrayList<FileResourceInfo>();
                    al.add(new FileResourceInfo(wfd.getDfsFilePath(), resourceID));
                    failedInfo = dfsClient.deleteFileResources(al, wfd.getBlockID(), true);
                } else {
                    List<String> al = Arrays.asList(wfd.getDfsFilePath());
                    failedInfo = dfsClient.deleteFiles(al, wfd.getBlockID(), true);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("storage:").append(wfd.getStorage()).append(":: entityID:").append(wfd.getEntityID());
                sb.append(":: folderName:").append(wfd.getFolderName()).append(":: filePath:").append(wfd.getSourcePath());
                sb.append(":: dfsfilepath:").append(wfd.getDfsFilePath()).append(":: tuuid:").append(wfd.getTuuid());
                // Logged with the DFS result and any file names it could not delete; a null result
                // is logged as it is.
                if (failedInfo != null) {
                    logger.log(Level.INFO, "WFS->[DFS][DELETE] Delete files, {0}, result:{1},failedfileNames:{2} ", new Object[]{sb.toString(), failedInfo.getResult(), failedInfo.getFilenames()});
                } else {
                    logger.log(Level.INFO, "WFS->[DFS][DELETE] Delete files, {0}, failedInfo:{1} ", new Object[]{sb.toString(), failedInfo});
                }
            } else {
                logger.log(Level.INFO, "WFS-->[DFS][FILE_NOT_EXIST] Error at delete DFS, File not exist in DFS :: dfsFilePath:{0}::scopeID:{1}::blockID:{2}::serviceName:{3}", new Object[]{wfd.getDfsFilePath(), wfd.getScopeID(), wfd.getBlockID(), serviceName});
            }
            // Delete timing is recorded only on the non-throwing path.
            WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), WFSConstants.StorageType.DFS.name(), WFSConstants.Opr.DELETE.name(), System.currentTimeMillis() - startTime);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at delete DFS :: wfd:" + wfd, e);
            StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_DELETE_FAILED.getErrorCode(), 1L);
            WFSStats.addErrorStats(WFSConstants.ErrorType.DFS_DELETE_FAILED);
            throw e;
        } finally {
            if (dfsClient != null) {
                DFSClientPool.returnDFSClient(dfsClient);
                dfsClient = null;
            }
        }
    }

    /**
     * Borrows a client only when the caller passes null, and returns only a client it borrowed, so
     * a caller's client stays with the caller. Uses the resource-based check when a resource ID is
     * stored, and records timing only when the check does not throw.
     */
    public static boolean isFileExists(WFD wfd, DFSClient dfsClient) throws Exception {
        boolean isReturnDFSClient = false;
        if (predicateDFS.test(wfd)) {
            throw new Exception("Insufficent data, unable to check exist from DFS, wfd= " + wfd);
        }
        String serviceName = wfd.getAddlProp("serviceName");
        try {
            long startTime = System.currentTimeMillis();
            if (dfsClient == null) {
                dfsClient = DFSClientPool.getDFSClient(wfd.getScopeID(), serviceName);
                isReturnDFSClient = true;
            }

            boolean isExist = false;
            try {
                if (wfd.getAddlProp("resourceID") != null) {
                    String resourceID = wfd.getAddlProp("resourceID");
                    isExist = dfsClient.exists(new FileResourceInfo(wfd.getDfsFilePath(), resourceID), wfd.getBlockID());
                } else {
                    isExist = dfsClient.exists(wfd.getDfsFilePath(), wfd.getBlockID());
                }

            } catch (Exception ex) {
                isExist = false;
                throw ex;
            }

            // Absence is logged at INFO but is a normal false result, not an error.
            if (!isExist) {
                logger.log(Level.INFO, "WFS->[DFS][FILE NOT EXIST] DFSFilePath, {0}, blockID:{1},entityID:{2}, soucePath:{3} ", new Object[]{wfd.getDfsFilePath(), wfd.getBlockID(), wfd.getEntityID(), wfd.getSourcePath()});
            }
            WFSStats.addWFSOverallStat(DC.getServertype(), wfd.getStorage(), wfd.getFolderName(), WFSConstants.StorageType.DFS.name(), WFSConstants.Opr.ISFILEEXIST.name(), System.currentTimeMillis() - startTime);
            return isExist;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WFS-->[WFSEXCEPTION][DFS] Error at isFileExist DFS :: wfd:" + wfd, e);
            WFSStats.addErrorStats(WFSConstants.ErrorType.DFS_FILE_EXIST_FAILED);
            throw e;
        } finally {
            if (dfsClient != null && isReturnDFSClient) {
                DFSClientPool.returnDFSClient(dfsClient);
                dfsClient = null;
            }
        }
    }

}
