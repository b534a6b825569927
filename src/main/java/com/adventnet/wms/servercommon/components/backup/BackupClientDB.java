/*
 * Records files awaiting backup in a RocksDB column family and reads them back oldest first.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.components.backup.wdb.BackupObject;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The files whose backup is pending, oldest first, in the RocksDB instance "bkpdb".
 */
class BackupClientDB {

    private static final Logger LOGGER = Logger.getLogger(BackupClientDB.class.getName());
    private static final String DB = "bkpdb", FILES = "files";

    /**
     * Registers the "bkpdb" instance, with its "files" family bound to BackupObject.Binding, on
     * every call; add and getHeadFiles touch the store only when this returns true.
     */
    private static boolean open() {
        HashMap<String, String> families = new HashMap<>();
        families.put(FILES, BackupObject.Binding.class.getName());
        return RocksDBManager.addWDBInstance(DB, true, families);
    }

    static void add(String filePath) {
        try {
            long now = System.currentTimeMillis();
            if (open()) {
                // The key is the time as 15 zero-padded digits followed by the path, so keys sort
                // by time: at now = 42 the key for /a is "000000000000042/a".
                RocksDBManager.put(DB, FILES, String.format("%015d", now) + filePath, new BackupObject(filePath, now));
            }
        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception.
            LOGGER.log(Level.SEVERE, "SM-->[BKPEXCEPTION] pending backup not recorded: " + filePath, e);
        }
    }

    /**
     * The first count pending files, by path.
     */
    static Hashtable<String, BackupObject> getHeadFiles(int count) {
        Hashtable<String, BackupObject> files = new Hashtable<>();
        if (open()) {
            // Entries are re-keyed by path, so a path recorded twice leaves one entry and the
            // result can hold fewer than count. The result is empty when the store cannot be
            // opened.
            RocksDBManager.getHead(DB, FILES, count).forEach((key, value) -> files.put(((BackupObject) value).getFilePath(), (BackupObject) value));
        }
        return files;
    }
}
