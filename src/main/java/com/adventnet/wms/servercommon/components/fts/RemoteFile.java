/*
 * Names the other end of a transfer and is sent as JSON between servers. FTS copies it with
 * duplicate and fills in the DC, path and IP through the package-private setters. Cluster, key and
 * override stay as they were built. The Hashtable constructor reads the keys that toString writes.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

import org.json.JSONString;

/**
 * The other end of a transfer: its DC (null or this DC's id: this DC), cluster, file path
 * (relative paths lie under that server's data home), server IP, remote key and whether an
 * existing file may be replaced. Its text is the JSON of those fields as strings, whether
 * written by toString or by HttpDataWraper.
 */
public class RemoteFile implements JSONString {

    /**
     * Fixed at construction; the transfer code never fills these in.
     */
    private final String cluster, rkey;
    /**
     * Null until given, or until FTS's target lookup fills them in.
     */
    private String dcName, filePath, ip;
    private final boolean override;

    public RemoteFile(String dcName, String cluster, String filePath, String ip, String rkey, boolean override) {
        this.dcName = dcName;
        this.cluster = cluster;
        this.filePath = filePath;
        this.ip = ip;
        this.rkey = rkey;
        this.override = override;
    }

    public RemoteFile(Hashtable ht) {
        // A missing override reads as "null", which parses to false.
        this((String) ht.get("dcname"), (String) ht.get("cluster"), (String) ht.get("filepath"), (String) ht.get("ip"), (String) ht.get("rkey"), Boolean.parseBoolean(String.valueOf(ht.get("override"))));
    }

    public String getDcName() {
        return dcName;
    }

    /**
     * Package-private, like the other setters, so only the transfer code completes a remote end.
     */
    void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public String getCluster() {
        return cluster;
    }

    public String getFilePath() {
        return filePath;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getIp() {
        return ip;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isOverride() {
        return override;
    }

    public RemoteFile duplicate() {
        // Copies every field, so setters called on the copy leave this object as it was.
        return new RemoteFile(dcName, cluster, filePath, ip, rkey, override);
    }

    @Override
    public String toString() {
        Hashtable<String, String> ht = new Hashtable<>();
        // Alternates key and value; null values are skipped, and override is always written as
        // true or false.
        String[] pairs = {"dcname", dcName, "cluster", cluster, "filepath", filePath, "ip", ip, "rkey", rkey, "override", String.valueOf(override)};
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                ht.put(pairs[i], pairs[i + 1]);
            }
        }
        return HttpDataWraper.getString(ht);
    }

    @Override
    public String toJSONString() {
        return toString();
    }
}
