/*
 * Answers a CLI request with the configuration keys whose properties report not used, grouped by
 * label, together with the JVM uptime. It reads the live map straight from Configurations, so
 * listing keys does not mark them as used.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CLI configurations Runtime Class
 * It take key as getStaleKeys
 * If Key is contains,
 * returns server uptime, stale key,
 * else ret Error value
  */
public class ConfigurationsCLIRuntime extends WmsRuntime {
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Hashtable<String, Object> getInfo(Hashtable params) {
        Hashtable<String, Object> result = new Hashtable<>();
        Hashtable<String, Object> unusedKeys = new Hashtable<>();
        // Only the presence of getStaleKeys matters; its value is ignored.
        if (params.containsKey("getStaleKeys")) {
            ConcurrentHashMap<String, ConcurrentHashMap<String, ServerConfigProperty>> serverConfMap = Configurations.getServerConfMap();
            for (Map.Entry<String, ConcurrentHashMap<String, ServerConfigProperty>> labelEntryMap : serverConfMap.entrySet()) {
                List<String> keyList = new ArrayList<>();
                ConcurrentHashMap<String, ServerConfigProperty> serverConfigMap = labelEntryMap.getValue();
                for (Map.Entry<String, ServerConfigProperty> serverConfigEntryMap : serverConfigMap.entrySet()) {
                    String key = serverConfigEntryMap.getKey();
                    ServerConfigProperty serverConfigProp = serverConfigEntryMap.getValue();
                    if (serverConfigProp.isConfigNotUsed()) {
                        keyList.add(key);
                    }
                }
                String label = labelEntryMap.getKey();
                // Every label appears in the reply, with the text No Stale Keys Found in place of
                // an empty list.
                if (!keyList.isEmpty()) {
                    unusedKeys.put(label, keyList);
                } else {
                    unusedKeys.put(label, "No Stale Keys Found");
                }
            }
            // Uptime comes from the runtime management bean in milliseconds and is shown as a
            // readable duration.
            result.put("Server uptime : ", WMSUtil.HumanReadable.getDuration(ManagementFactory.getRuntimeMXBean().getUptime()));
            result.put("State Keys", unusedKeys);
        } else {
            result.put("Error", "use 'config -stale'");
        }
        return result;
    }
}
