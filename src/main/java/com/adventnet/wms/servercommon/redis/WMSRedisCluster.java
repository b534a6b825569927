/*
 * Holds the settings for one named Redis connection pool. Construction looks up the cluster by
 * name in TPInventory and copies its address and credentials. Pool sizing, timeouts, eviction and
 * database index start from field defaults that the chained setters can change.
 * WMSRedisConnectionPoolHandler reads these getters when it builds and registers the JedisPool.
 * toString and getHash render the same settings for display.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.grid.tpinventory.RedisCluster;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSRedisCluster {

	private static final Logger LOGGER = Logger.getLogger(WMSRedisCluster.class.getName());

	/**
	 * Key used for the TPInventory lookup in updateFromTPInventory.
	 */
	private final String clusterName;

	/**
	 * Registry key in WMSRedisConnectionPoolHandler, so each pool name can be registered only once
	 * there.
	 */
	private final String poolName;

	private String ip;

	private String username;

	private String password;

	/**
	 * Default port, and updateFromTPInventory never changes it: the inventory supplies only ip,
	 * username and password.
	 */
	private int port = 26379;

	/**
	 * Becomes the pool's maxTotal in the handler, so it caps both borrowed and idle connections
	 * together.
	 */
	private int noOfConnections = 50;

	/**
	 * Used twice by the handler: as the longest a borrow waits for a free connection, and as the
	 * connection timeout given to JedisPool (10000 ms by default for both).
	 */
	private int maxWaitMillis = 10000;

	private int minIdleConn = 10;

	private int maxIdleConn = 20;

	/**
	 * A non-positive value means the commons-pool idle evictor does not run, so
	 * minEvictableIdleTimeMillis has no effect until this is set positive.
	 */
	private long timeBetweenEvictionRunsMillis = -1;

	/**
	 * 1800000 ms is 30 minutes idle before a connection may be evicted.
	 */
	private long minEvictableIdleTimeMillis = 1800000l;

	/**
	 * Redis database index passed to JedisPool and recorded in the stats rows.
	 */
	private int dbName = 2;

	private boolean instrumentationEnabled = false;

	/**
	 * Any exception from the inventory lookup becomes a WMSException, and the cause is only
	 * logged; a lookup that copies nothing leaves ip, username and password null without failing.
	 */
	public WMSRedisCluster(String clusterName, String poolName) throws WMSException {
		this.clusterName = clusterName;
		this.poolName = poolName;
		
		try {
			this.updateFromTPInventory();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "WMS_JEDIS_ISSUE --> [Error during creatingRedisCluster][clusterName : " + clusterName + "][poolName : " + poolName + "]", ex);
			throw new WMSException(clusterName + " cluster not found in TPInventory");
		}
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The setters only take effect when the handler next creates the pool from this object; a pool
	 * that already exists keeps its old settings until reInitialize rebuilds it.
	 */
	public WMSRedisCluster setPort(int port) {
		this.port = port;
		return this;
	}

	public int getNoOfConnections() {
		return noOfConnections;
	}

	public WMSRedisCluster setNoOfConnections(int noOfConnections) {
		this.noOfConnections = noOfConnections;
		return this;
	}

	public int getMaxWaitMillis() {
		return maxWaitMillis;
	}

	public WMSRedisCluster setMaxWaitMillis(int maxWaitMillis) {
		this.maxWaitMillis = maxWaitMillis;
		return this;
	}

	public int getMinIdleConn() {
		return minIdleConn;
	}

	public WMSRedisCluster setMinIdleConn(int minIdleConn) {
		this.minIdleConn = minIdleConn;
		return this;
	}

	public int getMaxIdleConn() {
		return maxIdleConn;
	}

	public WMSRedisCluster setMaxIdleConn(int maxIdleConn) {
		this.maxIdleConn = maxIdleConn;
		return this;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public WMSRedisCluster setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
		return this;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public WMSRedisCluster setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
		return this;
	}
	
	public int getDbName() {
		return dbName;
	}

	public WMSRedisCluster setDbName(int dbName) {
		this.dbName = dbName;
		return this;
	}

	public boolean isInstrumentationEnabled() {
		return instrumentationEnabled;
	}

	public WMSRedisCluster setInstrumentationEnabled(boolean instrumentationEnabled) {
		this.instrumentationEnabled = instrumentationEnabled;
		return this;
	}

	/**
	 * Only the first returned cluster is used. reInitialize calls this to refresh address and
	 * credentials before it builds the pool again.
	 */
	public void updateFromTPInventory() throws Exception {
		List<RedisCluster> redisClusterList = TPInventoryManager.Redis.getClusters(clusterName);
		if (!CommonUtil.isEmpty(redisClusterList)) {
			RedisCluster cluster = redisClusterList.get(0);
			this.ip = cluster.getClusterIP();
			this.username = cluster.getUsername();
			this.password = cluster.getPassword();
		}
	}

	/**
	 * Lists the sizing and timeout settings but leaves out username, password, dbName and the
	 * instrumentation flag.
	 */
	@Override
	public String toString() {
		return "Redis Cluster"
				+ "\ncluster_name\t\t: " + this.getClusterName()
				+ "\npool_name\t\t: " + this.getPoolName()
				+ "\nip\t\t\t: " + this.getIP()
				+ "\nport\t\t\t: " + this.getPort()
				+ "\nno_of_connections\t: " + this.getNoOfConnections()
				+ "\nmax_wait_millis\t: " + this.getMaxWaitMillis()
				+ "\nmin_idle_connection\t: " + this.getMinIdleConn()
				+ "\nmax_idle_connection\t: " + this.getMaxIdleConn()
				+ "\nmin_evict_idle_time    : " + this.getMinEvictableIdleTimeMillis()
				+ "\ntime_bet_evict_runs\t: " + this.getTimeBetweenEvictionRunsMillis();
	}

	public Hashtable<String, Object> getHash() {
		Hashtable<String, Object> hash = new Hashtable<>();
		hash.put("cluster_name", getClusterName());
		hash.put("pool_name", getPoolName());
		// Hashtable rejects null values, so a missing ip is stored as the text "null" instead of
		// throwing; cluster_name and pool_name get no such guard.
		hash.put("ip", String.valueOf(getIP()));
		hash.put("port", getPort());
		hash.put("no_of_connections", getNoOfConnections());
		hash.put("max_wait_millis", getMaxWaitMillis());
		hash.put("min_idle_connection", getMinIdleConn());
		hash.put("max_idle_connection", getMaxIdleConn());
		hash.put("time_bet_evict_runs", getTimeBetweenEvictionRunsMillis());
		hash.put("min_evict_idle_time", getMinEvictableIdleTimeMillis());
		// Hashtable keeps no key order, so "_order" lists the keys in the order they should be
		// displayed.
		hash.put("_order", Arrays.asList(new String[] {"cluster_name", "pool_name", "ip", "port", "no_of_connections", "max_wait_millis", "min_idle_connection", "max_idle_connection", "time_bet_evict_runs", "min_evict_idle_time", }));
		return hash;
	}
}
