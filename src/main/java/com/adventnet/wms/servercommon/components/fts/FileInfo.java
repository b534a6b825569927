/*
 * Describes the local file of a transfer and travels inside the request JSON. The Hashtable
 * constructor reads back the keys that toString writes (filepath, chsum, size and lmtime), so both
 * must keep the same names. Size and time are filled in by FTS and by the stream listener.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.Hashtable;

import org.json.JSONString;

/**
 * A local file of a transfer: its path, size, checksum and last-modified time. Its text is the
 * JSON of those fields as strings, whether written by toString or by HttpDataWraper.
 */
public class FileInfo implements JSONString {

    private final String filePath;
    /**
     * Not final: a fetch starts at size 0 and gets its real size when the data leg completes.
     */
    private long size, lastModifiedTime;
    private String chSum;

    public FileInfo(String filePath, long size, String chSum, long lastModifiedTime) {
        this.filePath = filePath;
        this.size = size;
        this.chSum = chSum;
        this.lastModifiedTime = lastModifiedTime;
    }

    public FileInfo(Hashtable ht) {
        // A missing size or lmtime reads as 0. A present value must parse as a long, or
        // NumberFormatException is thrown; String.valueOf accepts both numbers and strings.
        this((String) ht.get("filepath"), Long.parseLong(String.valueOf(ht.getOrDefault("size", "0"))), (String) ht.get("chsum"), Long.parseLong(String.valueOf(ht.getOrDefault("lmtime", "0"))));
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getChSum() {
        return chSum;
    }

    public void setChSum(String chSum) {
        this.chSum = chSum;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    @Override
    public String toString() {
        Hashtable<String, String> ht = new Hashtable<>();
        // A null path or checksum is left out rather than written; size and time are always
        // written.
        if (filePath != null) {
            ht.put("filepath", filePath);
        }
        if (chSum != null) {
            ht.put("chsum", chSum);
        }
        ht.put("size", Long.toString(size));
        ht.put("lmtime", Long.toString(lastModifiedTime));
        return HttpDataWraper.getString(ht);
    }

    @Override
    public String toJSONString() {
        // Lets the JSON library embed this object as the same text that toString gives.
        return toString();
    }
}
