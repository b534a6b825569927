/*
 * Holds an immutable file path and notification time, with a binding that stores the pair in the
 * client's RocksDB.
 */
package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.IOException;

/**
 * A file that the backup server was told of, and when.
 */
public class BackupObject {

    private final String filePath;
    private final long notifiedTime;

    public BackupObject(String filePath, long notifiedTime) {
        this.filePath = filePath;
        this.notifiedTime = notifiedTime;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Its form in the client's RocksDB.
     */
    public static class Binding extends WDBRecordBinding {

        @Override
        public void objectToDBEntry(Object obj, WDBDataOutputStream out) throws IOException {
            // Writes the path, then the time as a long; dbEntryToObject reads them back in this
            // same order, so the two methods must change together.
            out.writeLongUTF(((BackupObject) obj).filePath);
            out.writeLong(((BackupObject) obj).notifiedTime);
        }

        @Override
        public Object dbEntryToObject(WDBDataInputStream in) throws IOException {
            // Arguments are read left to right, path first, which matches the write order.
            return new BackupObject(in.readLongUTF(), in.readLong());
        }
    }
}
