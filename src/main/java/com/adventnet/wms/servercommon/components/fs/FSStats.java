/*
 * Keeps an on/off flag for file-system metrics. When the class loads, it registers two stats key
 * definitions with StatsConf and starts StatsDB. Both addStats overloads write to those keys only
 * while the flag is on, and they log any failure instead of throwing.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FSStats {

    private static Logger logger = Logger.getLogger(FSStats.class.getName());
    private static boolean fsStats = false;
    private static boolean initStats = false;
    /**
     * Read once when the class loads, so every monitoring record carries the server type known at
     * that moment.
     */
    private static final String SERVER = DC.getServertype();

    /**
     * Both toggles return true only when they changed the flag, and false when it already had the
     * requested value.
     */
    public static boolean disableStats() {
        if (fsStats) {
            fsStats = false;
            return true;
        }
        return false;
    }

    public static boolean enableStats() {
        if (!fsStats) {
            fsStats = true;
            return true;
        }
        return false;
    }

    static {
        // This block comes after the field declarations, so fsStats = false runs first. If the
        // block were moved above them, that initializer would reset the flag the block had just
        // enabled.
        initiaizeFSStats();
    }

    public static void initiaizeFSStats() {
        if (!initStats) {
            try {
                // This local table shadows the static boolean of the same name. enableStats below
                // still sets the static flag.
                Hashtable<String, String> fsStats = new Hashtable<>();
                fsStats.put("fs_monitoring_data", "[[\"qos\",\"qos_fs\",\"\",\"fs_total_data\",false],[\"server\",\"type\",\"opr\",\"status\"],[],[\"count\",\"exectime\"]]");
                fsStats.put("fs_monitoring_filesize", "[[\"qos\",\"qos_fs\",\"\",\"file_size_monitor\",false,true,1,,,,,3],[\"type\"],[],[\"sizerange\"]]");
                boolean isLoaded = StatsConf.loadStatsKeyDef(fsStats);
                if (isLoaded) {
                    StatsDB.initialize();
                    logger.log(Level.INFO, "AK-->[EXCEPTION][FS] Influx Stats Initialized!! for FS");
                }
                // Stats are enabled even when the definitions did not load. Only an exception
                // leaves them off.
                enableStats();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "AK-->[EXCEPTION][FS] Error initializing Influx for FS ", e);
            }
        }
    }

    public static void addStats(String type, long size) {
        if (fsStats) {
            try {
                StatsDB.addData("fs_monitoring_filesize", type, size);
            } catch (Exception e) {
                logger.log(Level.INFO, "AK-->[EXCEPTION][FS] in addstats " + e.getMessage(), e);
            }
        }
    }

    public static void addStats(String type, String operation, String status, long timeTaken) {
        if (fsStats) {
            try {
                StatsDB.addData("fs_monitoring_data", SERVER, type, operation, status, 1, timeTaken);
            } catch (Exception e) {
                logger.log(Level.INFO, "AK-->[EXCEPTION][FS] in addstats " + e.getMessage(), e);
            }
        }
    }
}
