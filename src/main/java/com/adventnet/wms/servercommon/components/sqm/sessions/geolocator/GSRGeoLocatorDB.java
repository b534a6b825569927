/*
 * Wraps a RocksDB instance named "gsrdb" that has a "geolocation" and a "geohash" column family,
 * and exposes a get and put by column family and key. Initialisation runs on a background thread:
 * it starts RocksDB if needed, then adds the gsrdb instance, and only then sets the shared
 * initialised flag. Until that flag is true, get returns null and put returns false, and both
 * record a "gsrdb_not_initialized" stat, so callers fall back to their uncached path during
 * startup.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.geolocator;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.components.sqm.sessions.stats.GSRStats;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GSRGeoLocatorDB
{
    private static final Logger LOGGER = Logger.getLogger(GSRGeoLocatorDB.class.getName());

    /**
     * Written by the init thread and read by request threads; volatile so readers see the write
     * without locking.
     */
    private static volatile boolean initialised = false;

    private static final String GSR_DB_NAME = "gsrdb";

    /**
     * Returns at once; the caller cannot tell from this method whether initialisation succeeded.
     */
    public static void initGSRGeoLocationDB()
    {
        // The flag is only set at the end of the background thread, so a second call made while
        // the first is still running passes this check.
        if (isInitialised())
        {
            LOGGER.info("GSRDB --> [GSRDB Already Initialised]");
            GSRStats.recordGsrInitStats("GSRDB_Init_Already", 0L);
            return;
        }
        Thread gsrRocksDBThread = new Thread(() ->
        {
            boolean rocksDBStatus = RocksDBManager.isInitialized();
            if (!rocksDBStatus)
            {
                LOGGER.info("GSRDB --> [Initialising RocksDB]");
                long rockDbStartTime = System.currentTimeMillis();
                rocksDBStatus = RocksDBManager.initialize(true);
                long rocksDBTimeTaken = System.currentTimeMillis() - rockDbStartTime;
                LOGGER.info("GSRDB --> [Initialised RocksDB][status : " + (rocksDBStatus ? "Success" : "Failure") + "][timeTaken " + rocksDBTimeTaken + "]");
                String status = rocksDBStatus ? "RocksDB_Init_Success" : "RocksDB_Init_Failure";
                GSRStats.recordGsrInitStats(status, rocksDBTimeTaken);
            }
            else
            {
                LOGGER.info("GSRDB --> [Rocksdb Already Initialised]");
                GSRStats.recordGsrInitStats("RocksDB_Init_Already", 0L);
            }

            // The gsrdb instance is added only when RocksDB is up; otherwise the flag is forced to
            // false.
            if (rocksDBStatus)
            {
                LOGGER.info("GSRDB --> [Initialising GSRDB]");
                long gsrDbStartTime = System.currentTimeMillis();
                // These keys are the cfName values that get and put expect, each mapped to the
                // binder class used for that column family's values.
                HashMap<String, String> dbConfigMap = new HashMap<>();
                dbConfigMap.put("geolocation","com.adventnet.wms.servercommon.components.sqm.sessions.rocksdb.binder.GSRGeoLocationBinder");
                dbConfigMap.put("geohash","com.adventnet.wms.servercommon.components.sqm.sessions.rocksdb.binder.GSRGeoHashBinder");
                boolean gsrDBStatus = RocksDBManager.addWDBInstance(GSR_DB_NAME, true, dbConfigMap);
                setInitialised(gsrDBStatus);
                long gsrDBTimeTaken = System.currentTimeMillis() - gsrDbStartTime;
                LOGGER.info("GSRDB --> [Initialised GSRDB][status : " + (gsrDBStatus ? "Success" : "Failure") + "][timeTaken " + gsrDBTimeTaken + "]");
                String status = gsrDBStatus ? "GSRDB_Init_Success" : "GSRDB_Init_Failure";
                GSRStats.recordGsrInitStats(status, gsrDBTimeTaken);
            }
            else
            {
                setInitialised(false);
            }
            if (!isInitialised())
            {
                LOGGER.severe("GSRDB --> [Error in initialising GSRDB | RocksDB]");
            }
        });
        gsrRocksDBThread.setName("GSR_ROCKSDB_INIT_THREAD");
        gsrRocksDBThread.start();
    }

    /**
     * Returns null when not initialised, when the read throws, or when RocksDBManager.get returns
     * null for the key.
     */
    public static Object  get(String cfName, String key)
    {
        if(isInitialised())
        {
            try
            {
                return RocksDBManager.get(GSR_DB_NAME, cfName, key);
            }
            catch (Exception exception)
            {
                GSRStats.recordGLocErrorStats("gsrdb_get_exception",key);
                LOGGER.log(Level.WARNING, "GSRDB --> [Exception][GET][cfName : " + cfName + "][key : " + key + "]", exception);
            }
        }
        else
        {
            GSRStats.recordGLocErrorStats("gsrdb_not_initialized","-");
        }
        return null;
    }

    /**
     * Returns true only when the write completed. Only WMSException is caught here, so any other
     * exception reaches the caller.
     */
    public static boolean put(String cfName, String key, Object value)
    {
        if(isInitialised())
        {
            try
            {
                RocksDBManager.put(GSR_DB_NAME, cfName, key, value);
                return true;
            }
            catch (WMSException exception)
            {
                GSRStats.recordGLocErrorStats("gsrdb_put_exception", key);
                LOGGER.log(Level.WARNING, "GSRDB --> [Exception][PUT][cfName : " + cfName + "][key : " + key + "][value : " + value + "]" ,exception);
            }
        }
        else
        {
            GSRStats.recordGLocErrorStats("gsrdb_not_initialized","-");
        }
        return false;
    }

    public static boolean isInitialised()
    {
        return initialised;
    }

    private static void setInitialised(boolean initialised)
    {
        GSRGeoLocatorDB.initialised = initialised;
    }

}
