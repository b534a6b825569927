/*
 * Holds what describes a write-ahead log: its server type, entity, remote path and log type, fixed
 * at construction, and its progress, which can change. The progress is the part names, the last
 * written part with its offset, and the last checkpoint. The setters may run in any order.
 * getStringData then turns everything into one JSON text for the meta file. Names whose value is
 * null are left out, while the numeric values are always written, as 0 if they were never set.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;
import java.util.List;

/**
 * What the meta file of a write-ahead log holds: its parts and the last write and checkpoint.
 */
public class FSWALObject {

    /**
     * Fixed for the life of the object; a null here drops that key from the meta text.
     */
    private final String serverType, entityID, remoteFilePath;
    private final int walType;
    private String walFileName, walFilePath, lastPart, lastCheckPointPart;
    private List<String> walPartList;
    private long lastPartPos, lastCheckPointPos, lastCheckPointTime;
    /**
     * Written under the key "version"; it stays 1 unless setVersion changes it.
     */
    private int version = 1;

    public FSWALObject(String serverType, String entityID, String remoteFilePath, int walType) {
        this.serverType = serverType;
        this.entityID = entityID;
        this.remoteFilePath = remoteFilePath;
        this.walType = walType;
    }

    public void setWalFileName(String walFileName) {
        this.walFileName = walFileName;
    }

    public void setWalFilePath(String walFilePath) {
        this.walFilePath = walFilePath;
    }

    public void setWalPartList(List<String> walPartList) {
        this.walPartList = walPartList;
    }

    public void setLastPart(String lastPart) {
        this.lastPart = lastPart;
    }

    public void setLastPartPos(long lastPartPos) {
        this.lastPartPos = lastPartPos;
    }

    public void setLastCheckPointPart(String lastCheckPointPart) {
        this.lastCheckPointPart = lastCheckPointPart;
    }

    public void setLastCheckPointPos(long lastCheckPointPos) {
        this.lastCheckPointPos = lastCheckPointPos;
    }

    public void setLastCheckPointTime(long lastCheckPointTime) {
        this.lastCheckPointTime = lastCheckPointTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The meta file's text: every value a string, the part list as its own JSON text; unset
     * names are left out.
     */
    public String getStringData() {
        Hashtable<String, String> data = new Hashtable<>();
        // pairs alternates key and value, so even indexes hold keys. For example, a null
        // walFileName drops "walfilename". A null part list still writes "partlist" as the JSON of
        // an empty list, so that key is never missing.
        String[] pairs = {"version", String.valueOf(version), FSConstants.BKP.SERVER_TYPE, serverType, FSConstants.BKP.ENTITYID, entityID,
                FSConstants.BKP.REMOTE_FILE_PATH, remoteFilePath, "waltype", String.valueOf(walType), "walfilename", walFileName,
                "partlist", HttpDataWraper.getString(walPartList == null ? List.of() : walPartList), "lastPart", lastPart,
                "lastPartPos", String.valueOf(lastPartPos), "lastCheckPointPart", lastCheckPointPart,
                "lastCheckPointPos", String.valueOf(lastCheckPointPos), "lastCheckPointTime", String.valueOf(lastCheckPointTime)};
        // Steps by 2 through the key/value pairs; the array must keep an even length or pairs[i +
        // 1] reads past its end.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                data.put(pairs[i], pairs[i + 1]);
            }
        }
        return HttpDataWraper.getString(data);
    }
}
