/*
 * Holds two shared stores. STAT_DEFS keeps the stat key definitions. conf keeps the Properties
 * from stats.properties, which the getters read per stat type through keys such as TYPE.wnet and
 * TYPE.version. initialize fills both, stat keys first, then lets StatsDB report the file used.
 * Until it runs, conf is empty: isStatsEnabled is false, every isOn switch reads as on, and the
 * timeouts fall back to their defaults.
 */
package com.adventnet.wms.servercommon.stats.influx.conf;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stats settings from conf/stats.properties (the switch, and the InfluxDB of each stat type), and
 * the stat key definitions, seeded from conf/statskeys.properties and added to by each module
 * through loadStatsKeyDef. Stats stay off until initialize has read the files.
 */
public class StatsConf {

    private static final Logger LOGGER = Logger.getLogger(StatsConf.class.getName());
    private static final ConcurrentHashMap<String, String> STAT_DEFS = new ConcurrentHashMap<>();
    private static Properties conf = new Properties();

    public static void initialize() throws IOException {
        // File entries are added to the map: definitions loaded earlier through loadStatsKeyDef
        // under other keys stay, while those under the same keys are replaced.
        ServerUtil.loadConf("statskeys.properties").forEach((key, value) -> STAT_DEFS.put((String) key, (String) value));
        conf = ServerUtil.loadConf("stats.properties");
        StatsDB.reportInfPropFileUsed();
        LOGGER.info("StatsConf loaded " + STAT_DEFS.size() + " stat keys, stats enabled: " + isStatsEnabled());
    }

    public static boolean isStatsEnabled() {
        // Only "true", in any case, turns stats on; a missing key leaves them off.
        return Boolean.parseBoolean(conf.getProperty("stats.enabled"));
    }

    /**
     * The switches of the minute's system stats (stats.properties, on unless false).
     */
    public static boolean isTaskEngineBbklgEnabled() {
        return isOn("stats.taskengine.backlog");
    }

    public static boolean isTaskEngineStatsEnabled() {
        return isOn("stats.taskengine");
    }

    public static boolean isWMSTPEStatsEnabled() {
        return isOn("stats.wmstpe");
    }

    public static boolean isSessionStatsEnabled() {
        return isOn("stats.sessions");
    }

    public static boolean isWDBStatsEnabled() {
        return isOn("stats.wdb");
    }

    private static boolean isOn(String key) {
        // Only the exact text "false" turns a switch off; "FALSE", "no" or a missing key leave it
        // on.
        return !"false".equals(conf.getProperty(key));
    }

    /**
     * Adds or replaces definitions; the caller then runs StatsDB.initialize to build them.
     */
    public static boolean loadStatsKeyDef(Hashtable<String, String> defs) {
        STAT_DEFS.putAll(defs);
        // Always true.
        return true;
    }

    public static ConcurrentHashMap<String, String> getStatDefs() {
        // The live map itself, so changes made by callers reach every reader.
        return STAT_DEFS;
    }

    public static String getStatDef(String statKey) {
        return STAT_DEFS.get(statKey);
    }

    /**
     * "host:port" of the InfluxDB that takes this stat type, or null.
     */
    public static String getWnet(String statType) {
        return conf.getProperty(statType + ".wnet");
    }

    /**
     * "v2" for InfluxDB 2.x; anything else means 1.x.
     */
    public static String getVersion(String statType) {
        return conf.getProperty(statType + ".version");
    }

    public static String getToken(String statType) {
        return conf.getProperty(statType + ".token");
    }

    /**
     * The 1.x credentials as the query fragment "u=USER&p=PASSWORD", or "" without a user.
     */
    public static String getAuth(String statType) {
        String user = conf.getProperty(statType + ".user", "");
        // For user "u1" with no password set, this gives "u=u1&p=".
        return user.isEmpty() ? "" : "u=" + user + "&p=" + conf.getProperty(statType + ".password", "");
    }

    public static int getHttpConnectTimeout() {
        // In milliseconds; a value that is not a whole number makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(conf.getProperty("http.connecttimeout", "10000"));
    }

    public static int getHttpReadTimeout() {
        return Integer.parseInt(conf.getProperty("http.readtimeout", "20000"));
    }
}
