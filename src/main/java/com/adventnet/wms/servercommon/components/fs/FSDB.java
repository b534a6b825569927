/*
 * Static wrappers that turn save, lookup and delete calls on WFS file descriptors into WFS calls,
 * converting an optional UUID string into a UUID.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.wfs.WFD;
import com.adventnet.wms.servercommon.wfs.WFS;

import java.util.UUID;

public class FSDB {

    public static class WFSFileMapping {

        public static WFD put(WFD fd) throws Exception {
            // Saves a copy rebuilt from the string form of fd rather than fd itself. The 1 is
            // passed to WFS.save unchanged.
            WFD wfd = new WFD(fd.toString());
            return WFS.save(wfd, 1);
        }

        public static WFD get(String storage, String entityID, String folderName, String fileID, String tuuid) throws Exception{
            UUID uuid = tuuid != null ? UUID.fromString(tuuid) : null;
            return WFS.getWFD(storage, entityID, folderName, fileID, uuid);
        }

        public static boolean delete(String storage, String entityID, String folderName, String fileID, String tuuid) {
            try {
                UUID uuid = tuuid != null ? UUID.fromString(tuuid) : null;
                return WFS.delete(storage, entityID, folderName, fileID, uuid);
            } catch (Exception ex) {
               return false;
            }
        }
    }
}
