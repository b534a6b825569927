/*
 * Holds server configuration as a map from each label to its key-to-property map, shared by all
 * callers. Typed getters look up a key, mark its property as used via updateLFT, count the lookup
 * in StatsDB once that is ready, and fall back to a default when the label or key is absent.
 * setServerConfMap swaps in a whole label at once and then notifies the one registered
 * ConfigurationsHandler. Loading the class starts a background thread that reports unused
 * properties as stale every quarter hour, and registers the CLI runtime that lists them.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Configurations {
    /**
     * Keyed by label. Each label's inner map is replaced as a whole, never merged.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ServerConfigProperty>> SERVER_CONF_MAP = new ConcurrentHashMap<>();

    /**
     * Only one handler is kept: registering again replaces it, and null means no callback.
     */
    private static ConfigurationsHandler configurationsHandler = null;

    static {
        // Runs once when the class loads, so the first use of any member starts the stale monitor
        // thread.
        staleConfigMonitorThread();
    }

    public static void registerConfigHandler(ConfigurationsHandler confHandler) {
        configurationsHandler = confHandler;
    }

    /**
     * Builds a new map with a fresh property per entry, so keys missing from confMap vanish and
     * usage marks on the old properties are lost. The handler runs after the put, so it reads the
     * new values.
     */
    protected static void setServerConfMap(String label, Hashtable<String, String> confMap) {
        ConcurrentHashMap<String, ServerConfigProperty> prop = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : confMap.entrySet()) {
            prop.put(entry.getKey(), new ServerConfigProperty(entry.getValue()));
        }
        SERVER_CONF_MAP.put(label, prop);
        if (configurationsHandler != null) {
            configurationsHandler.confChanged(label);
        }
    }

    /**
     * The getters without a default return false, 0, 0L, 0F, 0D or null when the label or key is
     * missing.
     */
    public static boolean getBoolean(String label, String key) {
        return (boolean) getValue(ServerConfigProperty.DataType.BOOLEAN, label, key, false);
    }

    public static boolean getBoolean(String label, String key, boolean defaultValue) {
        return (boolean) getValue(ServerConfigProperty.DataType.BOOLEAN, label, key, defaultValue);
    }

    public static String getString(String label, String key) {
        return (String) getValue(ServerConfigProperty.DataType.STRING, label, key, null);
    }

    public static String getString(String label, String key, String defaultValue) {
        return (String) getValue(ServerConfigProperty.DataType.STRING, label, key, defaultValue);
    }

    public static int getInteger(String label, String key) {
        return (int) getValue(ServerConfigProperty.DataType.INTEGER, label, key, 0);
    }

    public static int getInteger(String label, String key, int defaultValue) {
        return (int) getValue(ServerConfigProperty.DataType.INTEGER, label, key, defaultValue);
    }

    public static long getLong(String label, String key) {
        return (long) getValue(ServerConfigProperty.DataType.LONG, label, key, 0L);
    }

    public static long getLong(String label, String key, long defaultValue) {
        return (long) getValue(ServerConfigProperty.DataType.LONG, label, key, defaultValue);
    }

    public static float getFloat(String label, String key) {
        return (float) getValue(ServerConfigProperty.DataType.FLOAT, label, key, 0F);
    }

    public static float getFloat(String label, String key, float defaultValue) {
        return (float) getValue(ServerConfigProperty.DataType.FLOAT, label, key, defaultValue);
    }

    public static double getDouble(String label, String key) {
        return (double) getValue(ServerConfigProperty.DataType.DOUBLE, label, key, 0D);
    }

    public static double getDouble(String label, String key, double defaultValue) {
        return (double) getValue(ServerConfigProperty.DataType.DOUBLE, label, key, defaultValue);
    }

    /**
     * Every lookup is counted, even for a missing label or key. A hit marks the property as used
     * before converting its value to the requested type. Callers unbox the result with a primitive
     * cast, so each default must be the matching boxed type, as the 0, 0L, 0F and 0D literals are.
     */
    private static Object getValue(ServerConfigProperty.DataType objDataType, String label, String key, Object defaultValue) {
        addStats(label, key);
        Map<String, ServerConfigProperty> confMap = SERVER_CONF_MAP.get(label);
        if (confMap != null && confMap.containsKey(key)) {
            ServerConfigProperty value = confMap.get(key);
            value.updateLFT();
            switch (objDataType) {
            case BOOLEAN: {
                return value.getBoolean();
            }
            case INTEGER: {
                return value.getInteger();
            }
            case LONG: {
                return value.getLong();
            }
            case FLOAT: {
                return value.getFloat();
            }
            case DOUBLE: {
                return value.getDouble();
            }
            case STRING: {
                return value.getString();
            }
            }
        }
        return defaultValue;
    }

    /**
     * A known label returns that label's live key view, not a copy. An unknown label is counted
     * under _KEYSET and gets a new empty set.
     */
    public static Set<String> keySet(String label) {
        if (SERVER_CONF_MAP.containsKey(label)) {
            return SERVER_CONF_MAP.get(label).keySet();
        }
        addStats(label, "_KEYSET");
        return new HashSet<>();
    }

    /**
     * Unlike the getters, it neither counts the lookup nor marks the key as used.
     */
    public static boolean containsKey(String label, String key) {
        if (SERVER_CONF_MAP.containsKey(label)) {
            return SERVER_CONF_MAP.get(label).containsKey(key);
        }
        return false;
    }

    protected static void clearServerConfMap() {
        SERVER_CONF_MAP.clear();
    }

    /**
     * Records a usage point for the label and key only once StatsDB is initialized; lookups before
     * that go uncounted.
     */
    private static void addStats(String label, String key) {
        if (StatsDB.isInitialized()) {
            StatsDB.addData("sc_config_usage", DC.getCluster(), label, key, 1);
        }
    }

    /**
     * Starts a thread that records unused keys as stale every 15 minutes,
     * and registers ConfigurationsCLIRuntime.
     */
    private static void staleConfigMonitorThread() {
        Thread thread = new Thread(() -> {
            for (;;) {
                try {
                    // The wake time is now plus 15 minutes with seconds and milliseconds zeroed,
                    // so the wait is 15 minutes minus the time past the minute. Example: at
                    // 10:07:42.5 the target is 10:22:00, a 14 m 17.5 s sleep. Minute overflow
                    // rolls into the next hour, since Calendar is lenient by default.
                    Calendar nextCheck = Calendar.getInstance();
                    nextCheck.set(Calendar.MINUTE, nextCheck.get(Calendar.MINUTE) + 15);
                    nextCheck.set(Calendar.SECOND, 0);
                    nextCheck.set(Calendar.MILLISECOND, 0);
                    Thread.sleep(nextCheck.getTimeInMillis() - System.currentTimeMillis());
                } catch (Exception ex) {
                }
                // If the sleep is interrupted or fails, the exception is ignored and the scan runs
                // at once.
                for (Map.Entry<String, ConcurrentHashMap<String, ServerConfigProperty>> labelEntryMap : SERVER_CONF_MAP.entrySet()) {
                    String label = labelEntryMap.getKey();
                    ConcurrentHashMap<String, ServerConfigProperty> serverConfigMap = labelEntryMap.getValue();
                    for (Map.Entry<String, ServerConfigProperty> serverConfigEntryMap : serverConfigMap.entrySet()) {
                        String key = serverConfigEntryMap.getKey();
                        ServerConfigProperty serverConfigProp = serverConfigEntryMap.getValue();
                        // A key that stays unused is reported again on every pass, once per
                        // quarter hour.
                        if (serverConfigProp.isConfigNotUsed()) {
                            StatsDB.addData("sc_config_stale", DC.getCluster(), label, key, 1);
                        }
                    }
                }
            }
        });
        thread.setName("SC_Configurations/stale_config_itr");
        thread.start();
        // Registration happens during the same static setup, so the CLI command becomes available
        // as soon as the class loads.
        RuntimeAdmin.registerRuntime("configurations", new ConfigurationsCLIRuntime());
    }

    /**
     * for stale config monitor
     * @return SERVER_CONF_MAP
     */
    static ConcurrentHashMap<String, ConcurrentHashMap<String, ServerConfigProperty>> getServerConfMap() {
        // Returns the live map itself, so readers see label replacements as they happen.
        return SERVER_CONF_MAP;
    }
}
