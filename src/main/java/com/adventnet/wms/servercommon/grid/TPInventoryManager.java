/*
 * Reads the inventory properties once, on first use, and caches them for the process. Component
 * views slice the inventory by PREFIX.SERVICE. keys. getProperties strips that prefix, getConfs
 * groups every service under a prefix, and saveToFile writes the subscribed services' settings to
 * one file per component. Redis and IPLocation read their own keys from the same cache.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The third-party component inventory (Redis clusters, ...), which the grid controller hands out
 * in the real system; here it is read from conf/tpinventory.properties under the server home.
 */
public class TPInventoryManager {

	private static Properties inventory;

	private static synchronized Properties getInventory() throws IOException {
		// Synchronized so only one thread loads; if loading throws, inventory stays null and the
		// next call tries again.
		if (inventory == null) {
			inventory = ServerUtil.loadConf("tpinventory.properties");
		}
		return inventory;
	}

	/**
	 * The DFS client settings (dfs.SERVICE.KEY), the EAR agent's (ear.SERVICE.KEY) and the WFS
	 * confs (wfs.GROUP.KEY).
	 */
	public static final Component DFS = new Component("dfs"), EAR = new Component("ear"), WFS = new Component("wfs");

	/**
	 * A component's settings, PREFIX.SERVICE.KEY in the inventory.
	 */
	public static class Component {

		private final String prefix;
		/**
		 * A concurrent set, so subscribeTo may run while saveToFile iterates.
		 */
		private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

		Component(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * The settings of the service, by KEY.
		 */
		public Properties getProperties(String service) throws IOException {
			Properties properties = new Properties();
			// The trailing dot keeps service chat from matching keys of service chatx; for
			// example, dfs.chat.host becomes host.
			String start = prefix + "." + service + ".";
			getInventory().forEach((key, value) -> {
				if (((String) key).startsWith(start)) {
					properties.put(((String) key).substring(start.length()), value);
				}
			});
			return properties;
		}

		public void subscribeTo(String service) {
			subscribed.add(service);
		}

		/**
		 * Writes the settings of the services subscribed to as <data home>/PREFIX.properties,
		 * where the component's client library reads them.
		 */
		public void saveToFile() throws IOException {
			Properties properties = new Properties();
			// All services merge into one Properties, so when two services share a KEY, the value
			// kept is whichever the set yields last, in no fixed order.
			for (String service : subscribed) {
				properties.putAll(getProperties(service));
			}
			new File(ServerUtil.dataHome).mkdirs();
			// The path joins dataHome and the prefix with no separator, so dataHome must end with
			// its own.
			try (FileOutputStream out = new FileOutputStream(ServerUtil.dataHome + prefix + ".properties")) {
				properties.store(out, prefix + " settings from the inventory");
			}
		}

		/**
		 * Every group's settings (PREFIX.GROUP.KEY) by group and KEY.
		 */
		public Map<String, Map<String, String>> getConfs() throws IOException {
			Map<String, Map<String, String>> confs = new HashMap<>();
			for (Object key : getInventory().keySet()) {
				// Limit 3 keeps dots inside the KEY: wfs.g1.a.b splits as wfs, g1, a.b.
				String[] parts = ((String) key).split("\\.", 3);
				// The containsKey check gathers each group only once, even though it has many
				// keys.
				if (parts.length == 3 && parts[0].equals(prefix) && !confs.containsKey(parts[1])) {
					Map<String, String> group = new HashMap<>();
					getProperties(parts[1]).forEach((name, value) -> group.put((String) name, (String) value));
					confs.put(parts[1], group);
				}
			}
			return confs;
		}
	}

	public static class IPLocation {

		/**
		 * The base URL of the IP-location service (iplocation.url), without a trailing "/".
		 */
		public static String getURL() throws IOException {
			return getInventory().getProperty("iplocation.url");
		}
	}

	public static class Redis {

		/**
		 * One entry per IP of redis.CLUSTER.ips, with the cluster's redis.CLUSTER.user and
		 * redis.CLUSTER.password. Throws for a cluster that the inventory does not hold.
		 */
		public static List<RedisCluster> getClusters(String clusterName) throws IOException {
			Properties properties = getInventory();
			String ips = properties.getProperty("redis." + clusterName + ".ips");
			if (ips == null) {
				throw new IllegalArgumentException("No Redis cluster " + clusterName + " in the inventory");
			}
			List<RedisCluster> clusters = new ArrayList<>();
			for (String ip : ips.split(",")) {
				if (!ip.isBlank()) {
					clusters.add(new RedisCluster(ip.trim(), properties.getProperty("redis." + clusterName + ".user"), properties.getProperty("redis." + clusterName + ".password")));
				}
			}
			return clusters;
		}
	}
}
