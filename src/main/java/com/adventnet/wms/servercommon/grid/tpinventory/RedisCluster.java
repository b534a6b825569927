/*
 * Immutable holder of one endpoint's IP and its cluster's credentials;
 * TPInventoryManager.Redis.getClusters builds one per listed IP, all sharing the same user and
 * password.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

/**
 * One Redis endpoint of a cluster in the third-party component inventory.
 */
public class RedisCluster {

	private final String clusterIP;
	private final String username;
	private final String password;

	public RedisCluster(String clusterIP, String username, String password) {
		this.clusterIP = clusterIP;
		this.username = username;
		this.password = password;
	}

	public String getClusterIP() {
		return clusterIP;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
