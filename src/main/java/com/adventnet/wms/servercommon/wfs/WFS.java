/*
 * Static entry points tie together WFSDB for descriptors, DFS for bytes and WFSAtticCF for deleted
 * entries, with WFSConfManager deciding encryption, cleanup and force delete. initialize sets up
 * the DFS client that write, read and force delete use. write and save are separate calls, so a
 * descriptor is only stored when save runs. Reading goes through getWFD or list first, then read.
 * Byte reads and writes record their time and outcome in FSStats.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.components.fs.FSConstants;
import com.adventnet.wms.servercommon.components.fs.FSInputStream;
import com.adventnet.wms.servercommon.components.fs.FSStats;
import com.adventnet.wms.servercommon.dc.DC;
import com.datastax.driver.core.utils.UUIDs;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File storage: a descriptor (WFD) per file version in Cassandra, the file's bytes in the DFS.
 * A deleted entry either loses its DFS file at once or waits in the attic for the cleanup of its
 * storage and folder.
 */
public class WFS {

    private static final Logger LOGGER = Logger.getLogger(WFS.class.getName());

    /**
     * Reads the confs, sets up the DFS client, starts the attic cleanup when it is on, and turns
     * the WFS and FS stats on. False when the confs hold no WFS conf.
     */
    public static synchronized boolean initialize() {
        // synchronized, so concurrent callers run the setup one after another.
        if (!WFSConfManager.initialize()) {
            return false;
        }
        DFS.initialize();
        if (WFSConfManager.isCleanupEnabled()) {
            WFSCleanupManager.initialize();
        }
        WFSStats.enableStats();
        FSStats.enableStats();
        LOGGER.info("WFS--> initialized");
        return true;
    }

    /**
     * Stores the descriptor as a new version (a time UUID is given to one without), trying up to
     * the given number of times.
     */
    public static WFD save(WFD wfd, int tries) throws Exception {
        // Only a descriptor without a time UUID gets one, so a retry or a caller-chosen UUID keeps
        // its value.
        if (wfd.getTuuid() == null) {
            wfd.setTuuid(UUIDs.timeBased().toString());
        }
        // i counts attempts from 1: with tries 3, the third failure is rethrown; with tries of 1
        // or less, the first failure is rethrown. Each retry follows at once.
        for (int i = 1; ; i++) {
            try {
                WFSDB.putWFS(wfd);
                return wfd;
            } catch (Exception e) {
                if (i >= tries) {
                    throw e;
                }
                LOGGER.log(Level.INFO, "WFS--> save failed, trying again, wfd=" + wfd, e);
            }
        }
    }

    /**
     * The version at or before tuuid (the newest without one) that has not expired, or null.
     */
    public static WFD getWFD(String storage, String entityID, String folderName, String fileID, UUID tuuid) throws Exception {
        WFD wfd = new WFD(storage, entityID).setFolderName(folderName).setSourcePath(fileID);
        if (tuuid != null) {
            wfd.setTuuid(tuuid.toString());
        }
        // A WFSDB page of size 1, whose "data" list holds at most the one matching version.
        List<WFD> found = (List<WFD>) WFSDB.getWFS(wfd, 1).get("data");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Removes the version's descriptor; its DFS file is deleted at once, or kept in the attic
     * where a retention is set for the storage and folder. False when there is no such version.
     */
    public static boolean delete(String storage, String entityID, String folderName, String fileID, UUID tuuid) throws Exception {
        WFD wfd = getWFD(storage, entityID, folderName, fileID, tuuid);
        // getWFD may return an older version, so a given tuuid must match the found one exactly;
        // asking for a missing version returns false instead of removing its predecessor.
        if (wfd == null || (tuuid != null && !tuuid.toString().equals(wfd.getTuuid())) || !WFSDB.deleteWFS(wfd)) {
            return false;
        }
        // The descriptor is already removed at this point, so the result is only that of
        // DFS.deleteFile.
        if (WFSConfManager.isForceDelete(storage, folderName)) {
            return forceDFSDelete(wfd, wfd.getDFSServiceName());
        }
        // Otherwise the bytes stay, and the attic entry keeps the descriptor for the cleanup.
        return WFSAtticCF.insert(wfd);
    }

    public static boolean forceDFSDelete(WFD wfd, String serviceName) throws Exception {
        wfd.setDFSServiceName(serviceName);
        return DFS.deleteFile(wfd);
    }

    /**
     * Writes the file's bytes to the DFS, encrypted by EAR when file encryption is on and the
     * descriptor asks for it, and returns the descriptor with its block set.
     */
    public static WFD write(WFD wfd, InputStream in) throws Exception {
        long start = System.currentTimeMillis();
        // The token is fetched only when both the conf switch and the descriptor ask for
        // encryption; otherwise null is passed.
        String token = WFSConfManager.isFileEncryptionEnabled() && wfd.isEncrypt() ? WFSConfManager.getWMSEARRefreshToken() : null;
        try {
            DFS.write(wfd, new FSInputStream(DC.getServertype(), FSConstants.StorageType.DFS, WFSConstants.Opr.WRITE.name(), in), token);
            FSStats.addStats(FSConstants.StorageType.DFS.name(), WFSConstants.Opr.WRITE.name(), "SUCCESS", System.currentTimeMillis() - start);
            // The size is counted only after a successful write.
            FSStats.addStats(FSConstants.StorageType.DFS.name(), wfd.getSize());
            return wfd;
        } catch (Exception e) {
            FSStats.addStats(FSConstants.StorageType.DFS.name(), WFSConstants.Opr.WRITE.name(), "FAILURE", System.currentTimeMillis() - start);
            throw e;
        }
    }

    /**
     * The file's bytes, decrypted when they were stored encrypted; the caller closes the stream.
     */
    public static InputStream read(WFD wfd) throws Exception {
        long start = System.currentTimeMillis();
        try {
            // Decryption depends only on the descriptor's flag, not on the conf switch, so files
            // stored encrypted stay readable after encryption is turned off.
            InputStream in = DFS.read(wfd, wfd.isEncrypt() ? WFSConfManager.getWMSEARRefreshToken() : null);
            // The time recorded covers opening the stream only; the caller reads it later.
            FSStats.addStats(FSConstants.StorageType.DFS.name(), WFSConstants.Opr.READ.name(), "SUCCESS", System.currentTimeMillis() - start);
            return new FSInputStream(DC.getServertype(), FSConstants.StorageType.DFS, WFSConstants.Opr.READ.name(), in);
        } catch (Exception e) {
            FSStats.addStats(FSConstants.StorageType.DFS.name(), WFSConstants.Opr.READ.name(), "FAILURE", System.currentTimeMillis() - start);
            throw e;
        }
    }

    /**
     * A page of descriptors that have not expired: every version of a file (folder and path
     * set), the files of a folder (folder set) or everything of the entity; "data" holds the
     * page and "next" the cursor to pass back for the next one.
     */
    public static Hashtable<String, Object> list(WFD wfd, int limit) throws Exception {
        return WFSDB.getWFS(wfd, limit);
    }

    /**
     * A page of the folders that start with the WFD's folder name or, with a path set, of the
     * files of the folder that start with it.
     */
    public static Hashtable<String, Object> listPrefix(WFD wfd, int limit) throws Exception {
        return WFSDB.getAllPrefix(wfd, limit);
    }
}
