/*
 * recordDBInfo hands all of its work to RocksDBManager.recordFamilyInfo and adds nothing of its
 * own.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

/**
 * The WDB instances, each a RocksDB instance with a column family per kind of value.
 */
public class WDBManager {

    /**
     * One "wdb_info" row per column family of each instance: its estimated key count.
     */
    public static void recordDBInfo() {
        RocksDBManager.recordFamilyInfo();
    }
}
