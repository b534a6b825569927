/*
 * Each codec writes a value as stream fields in objectToDBEntry and must read the same fields
 * back, in the same order, in dbEntryToObject.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.io.IOException;

/**
 * The value codec of one column family: RocksDBManager makes it from its class name.
 */
public abstract class WDBRecordBinding {

    public abstract void objectToDBEntry(Object obj, WDBDataOutputStream out) throws IOException;

    public abstract Object dbEntryToObject(WDBDataInputStream in) throws IOException;
}
