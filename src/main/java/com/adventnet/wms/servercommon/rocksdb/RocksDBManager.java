/*
 * Keeps opened RocksDB databases in a static map by name. Each entry holds its column-family
 * handles and one WDBRecordBinding per family, which turns values into bytes and back. initialize
 * must succeed before addWDBInstance opens anything. get, getHead and put then look up the
 * instance and family by name and pass values through that family's binder. recordDBInfo and
 * recordFamilyInfo push size figures of every open instance to StatsDB, stamped with the current
 * minute.
 */
package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.DBOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;

/**
 * Local RocksDB databases under <data home>/rocksdb/: each named instance has one column family
 * per kind of value, stored through that family's binder.
 */
public class RocksDBManager {

    private static final Logger LOGGER = Logger.getLogger(RocksDBManager.class.getName());
    /**
     * Volatile so isInitialized sees the flag from any thread; once set, no code here clears it.
     */
    private static volatile boolean initialized;
    /**
     * Filled by addWDBInstance under the class lock, and read without locking by the other
     * methods.
     */
    private static final Map<String, Instance> INSTANCES = new ConcurrentHashMap<>();

    private static class Instance {
        RocksDB db;
        final Map<String, ColumnFamilyHandle> families = new HashMap<>();
        final Map<String, WDBRecordBinding> binders = new HashMap<>();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads the native library and makes the folder that the instances live in, when
     * createIfMissing or when it exists already.
     */
    public static synchronized boolean initialize(boolean createIfMissing) {
        try {
            File root = new File(ServerUtil.dataHome, "rocksdb");
            // Returns false without creating anything when the folder is absent and
            // createIfMissing is false, or when mkdirs fails.
            if (!root.isDirectory() && !(createIfMissing && root.mkdirs())) {
                return false;
            }
            // The catch takes Throwable, so errors from loading native code are logged rather than
            // thrown, and initialized then stays false.
            RocksDB.loadLibrary();
            initialized = true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "RocksDB could not be loaded", e);
        }
        return initialized;
    }

    /**
     * Opens the instance with a column family per entry of cfToBinder (family name to binder
     * class name), making what is missing when createIfMissing.
     */
    public static synchronized boolean addWDBInstance(String dbName, boolean createIfMissing, HashMap<String, String> cfToBinder) {
        // Without initialize this returns false; a name already open returns true and is not
        // reopened, whatever cfToBinder holds.
        if (!initialized || INSTANCES.containsKey(dbName)) {
            return initialized;
        }
        try {
            Instance instance = new Instance();
            List<ColumnFamilyDescriptor> descriptors = new ArrayList<>();
            // RocksDB requires the default family among the descriptors when opening with column
            // families, so it goes first and its handle is skipped below.
            descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY));
            // A fixed copy of the names keeps the descriptor order and the handle loop below
            // aligned.
            List<String> names = new ArrayList<>(cfToBinder.keySet());
            for (String name : names) {
                descriptors.add(new ColumnFamilyDescriptor(name.getBytes(StandardCharsets.UTF_8)));
                // Each binder class needs a no-argument constructor reachable from here; any
                // failure aborts the open and returns false.
                instance.binders.put(name, (WDBRecordBinding) Class.forName(cfToBinder.get(name)).getDeclaredConstructor().newInstance());
            }
            List<ColumnFamilyHandle> handles = new ArrayList<>();
            DBOptions options = new DBOptions().setCreateIfMissing(createIfMissing).setCreateMissingColumnFamilies(createIfMissing);
            instance.db = RocksDB.open(options, new File(ServerUtil.dataHome, "rocksdb" + File.separator + dbName).getPath(), descriptors, handles);
            for (int i = 0; i < names.size(); i++) {
                // open fills handles in descriptor order, so family i's handle sits at i + 1,
                // after the default family.
                instance.families.put(names.get(i), handles.get(i + 1));
            }
            // The instance is registered only after open succeeds, so a failure leaves no
            // half-made entry.
            INSTANCES.put(dbName, instance);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "RocksDB instance " + dbName + " could not be opened", e);
            return false;
        }
    }

    /**
     * One "rocksdb_info" row per instance: its SST files' bytes, its memtables' bytes and its
     * estimated key count.
     */
    public static void recordDBInfo() {
        // Floors the time to the minute: 125,400 ms becomes 120,000.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        INSTANCES.forEach((name, instance) -> {
            try {
                // A failure on one instance is logged, and the remaining instances are still
                // recorded.
                StatsDB.addDataInstant(minute, "rocksdb_info", DC.getServertype(), name, instance.db.getLongProperty("rocksdb.total-sst-files-size"),
                        instance.db.getLongProperty("rocksdb.cur-size-all-mem-tables"), instance.db.getLongProperty("rocksdb.estimate-num-keys"));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "RocksDB figures of " + name + " not read", e);
            }
        });
    }

    /**
     * One "wdb_info" row per column family of each instance: its estimated key count.
     */
    public static void recordFamilyInfo() {
        long minute = System.currentTimeMillis() / 60000 * 60000;
        INSTANCES.forEach((name, instance) -> instance.families.forEach((family, handle) -> {
            try {
                StatsDB.addDataInstant(minute, "wdb_info", DC.getServertype(), name, family, instance.db.getLongProperty(handle, "rocksdb.estimate-num-keys"));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "WDB figures of " + name + "/" + family + " not read", e);
            }
        }));
    }

    /**
     * The value of the key, or null when absent.
     */
    public static Object get(String dbName, String cfName, String key) throws Exception {
        Instance instance = INSTANCES.get(dbName);
        // dbName must name an opened instance; otherwise instance is null and the call throws.
        byte[] bytes = instance.db.get(instance.families.get(cfName), key.getBytes(StandardCharsets.UTF_8));
        return bytes == null ? null : decode(instance, cfName, bytes);
    }

    /**
     * The first count values of the family in key order, by key.
     */
    public static LinkedHashMap<String, Object> getHead(String dbName, String cfName, int count) {
        LinkedHashMap<String, Object> head = new LinkedHashMap<>();
        Instance instance = INSTANCES.get(dbName);
        try (RocksIterator iterator = instance.db.newIterator(instance.families.get(cfName))) {
            // Keys come in the family's byte order under RocksDB's default comparator; a decode
            // failure stops the scan and keeps what was already read.
            for (iterator.seekToFirst(); iterator.isValid() && head.size() < count; iterator.next()) {
                // Keys are read as UTF-8, matching how put writes them.
                head.put(new String(iterator.key(), StandardCharsets.UTF_8), decode(instance, cfName, iterator.value()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "RocksDB read failed, db=" + dbName + " cf=" + cfName, e);
        }
        return head;
    }

    private static Object decode(Instance instance, String cfName, byte[] bytes) throws Exception {
        return instance.binders.get(cfName).dbEntryToObject(new WDBDataInputStream(new ByteArrayInputStream(bytes)));
    }

    public static void put(String dbName, String cfName, String key, Object value) throws WMSException {
        try {
            Instance instance = INSTANCES.get(dbName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            WDBDataOutputStream out = new WDBDataOutputStream(bytes);
            instance.binders.get(cfName).objectToDBEntry(value, out);
            // Flushed so any bytes the stream still holds reach the array before it is copied.
            out.flush();
            instance.db.put(instance.families.get(cfName), key.getBytes(StandardCharsets.UTF_8), bytes.toByteArray());
        } catch (Exception e) {
            // Every failure, including an unknown db or family, surfaces as a WMSException that
            // carries only the cause's text.
            throw new WMSException("RocksDB put failed, db=" + dbName + " cf=" + cfName + " key=" + key + ": " + e);
        }
    }
}
