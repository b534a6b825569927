package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The third-party component inventory (Redis clusters, ...), which the grid controller hands out
 * in the real system; here it is read from conf/tpinventory.properties under the server home.
 */
public class TPInventoryManager {

	private static Properties inventory;

	private static synchronized Properties getInventory() throws IOException {
		if (inventory == null) {
			inventory = ServerUtil.loadConf("tpinventory.properties");
		}
		return inventory;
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
