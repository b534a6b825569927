/*
 * Keeps static registries, keyed by pool name, of each Redis pool's JedisPool wrapper, its cluster
 * settings and its host IP. create builds a pool from a WMSRedisCluster and registers it in all
 * three maps. getRedisConnection borrows from a registered pool, and can time the borrow with an
 * instrumentation call. returnRedis closes the connection again. reInitialize removes and destroys
 * a pool, refreshes its settings from inventory and calls create; addRedisStats records usage for
 * every registered pool to StatsDB.
 */
package com.adventnet.wms.servercommon.redis;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.instrument.redis.RedisConnectionCall;
import com.zoho.redis.instrument.WrappedJedis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class WMSRedisConnectionPoolHandler {
	private static final Logger LOGGER = Logger.getLogger(WMSRedisConnectionPoolHandler.class.getName());

	/**
	 * create adds one entry to each of the three maps and reInitialize removes all three, so they
	 * share the same key set between those calls.
	 */
	private static final Map<String, WMSJedisPool> POOLNAME_VS_JEDISPOOL = new ConcurrentHashMap<>();
	
	private static final Map<String, WMSRedisCluster> POOLNAME_VS_REDISCLUSTER = new ConcurrentHashMap<>();

	private static final Map<String, String> POOLNAME_VS_HOSTIP = new ConcurrentHashMap<>();

	/**
	 * A null cluster is ignored without error.
	 */
	public static void create(WMSRedisCluster wmsRedisCluster) throws WMSException {
		if (wmsRedisCluster != null) {
			String poolName = wmsRedisCluster.getPoolName();
			int noOfConnections = wmsRedisCluster.getNoOfConnections();
			int maxWaitMillis = wmsRedisCluster.getMaxWaitMillis();
			int dbName = wmsRedisCluster.getDbName();

			JedisPoolConfig jpc = new JedisPoolConfig();
			jpc.setMaxTotal(noOfConnections);
			jpc.setMaxWaitMillis(maxWaitMillis);
			jpc.setMinIdle(wmsRedisCluster.getMinIdleConn());
			jpc.setMaxIdle(wmsRedisCluster.getMaxIdleConn());
			jpc.setTimeBetweenEvictionRunsMillis(wmsRedisCluster.getTimeBetweenEvictionRunsMillis());
			jpc.setMinEvictableIdleTimeMillis(wmsRedisCluster.getMinEvictableIdleTimeMillis());
		
			// maxWaitMillis here is the connection timeout argument, the same value already set as
			// the borrow wait.
			JedisPool jedisPool = new JedisPool(jpc, wmsRedisCluster.getIP(), wmsRedisCluster.getPort(), maxWaitMillis, wmsRedisCluster.getUsername(), wmsRedisCluster.getPassword(), dbName);
	
			WMSJedisPool wmsJedisPool = new WMSJedisPool(jedisPool);
			// The pool is built before this check, so on a duplicate name the new pool is
			// destroyed and the existing registration stays untouched.
			if (POOLNAME_VS_REDISCLUSTER.containsKey(poolName) || POOLNAME_VS_JEDISPOOL.containsKey(poolName)) {
				wmsJedisPool.destroy();
				throw new WMSException("poolName : [" + poolName + "] already exists, while creating WMSRedisConnectionPool");
			}
	
			POOLNAME_VS_JEDISPOOL.put(poolName, wmsJedisPool);
			POOLNAME_VS_REDISCLUSTER.put(poolName, wmsRedisCluster);
			POOLNAME_VS_HOSTIP.put(poolName, wmsRedisCluster.getIP());

			LOGGER.log(Level.INFO, "Initialising Redis Cluster [cluster : {0}][wnet : {1}:{2}][noOfConnections : {3}][readTimeoutMS : {4}][minIdleTime : {5}][maxIdleTime : {6}]", new Object[] { wmsRedisCluster.getClusterName(), wmsRedisCluster.getIP(), wmsRedisCluster.getPort(), noOfConnections, maxWaitMillis, wmsRedisCluster.getMinIdleConn(), wmsRedisCluster.getMaxIdleConn() });
		}
	}

	/**
	 * Does nothing unless the pool is registered in both maps. If the inventory refresh or create
	 * throws, the old pool is already destroyed and unregistered, and the exception propagates.
	 */
	protected static void reInitialize(WMSRedisCluster wmsRedisCluster) throws Exception {
		if (POOLNAME_VS_REDISCLUSTER.containsKey(wmsRedisCluster.getPoolName()) && POOLNAME_VS_JEDISPOOL.containsKey(wmsRedisCluster.getPoolName())) {
			POOLNAME_VS_REDISCLUSTER.remove(wmsRedisCluster.getPoolName());
			POOLNAME_VS_HOSTIP.remove(wmsRedisCluster.getPoolName());
			WMSJedisPool wmsJedisPool = POOLNAME_VS_JEDISPOOL.remove(wmsRedisCluster.getPoolName());

			wmsJedisPool.destroy();
			
			wmsRedisCluster.updateFromTPInventory();

			create(wmsRedisCluster);
		}
	}

	/**
	 * Wraps the raw connection so its commands go through the instrumented WrappedJedis, tagged
	 * with host and pool name.
	 */
	private static WMSJedis instrumentJedis(Jedis jedis, String hostIP, String poolName) {
		WrappedJedis wrappedJedis = new WrappedJedis(jedis, hostIP, poolName);
		return new WMSJedis(wrappedJedis, hostIP);
	}

	/**
	 * Throws when create has not registered the pool name. The host IP comes from the cluster
	 * object, not from POOLNAME_VS_HOSTIP.
	 */
	public static WMSJedis getRedisConnection(WMSRedisCluster wmsRedisCluster) throws Exception {
		String poolName = wmsRedisCluster.getPoolName(); 
		String hostIP = wmsRedisCluster.getIP(); 

		WMSJedisPool wmsJedisPool = POOLNAME_VS_JEDISPOOL.get(poolName);
		if (wmsJedisPool == null) {
			throw new Exception("Redis connection pool is not initialized. Initialize it and get the connection. Pool:" + poolName);
		}

		if (!wmsRedisCluster.isInstrumentationEnabled()) {
			return wmsJedisPool.getWMSResource(hostIP);
		} 

		// Brackets only the borrow: start, take a connection, complete. On failure complete(ex)
		// records the error and the exception is rethrown. The borrowed wrapper is unwrapped with
		// getJResource and wrapped again with instrumentation.
		RedisConnectionCall call = RedisConnectionCall.newInstance(wmsRedisCluster.getIP(), poolName, wmsRedisCluster.getDbName());
		try {

			call.start();

			WMSJedis wmsJedis = instrumentJedis( wmsJedisPool.getWMSResource(hostIP).getJResource(), wmsRedisCluster.getIP(), wmsRedisCluster.getPoolName());

			call.complete();
			return wmsJedis;
		}
		catch(Exception ex){

			call.complete(ex);
			throw ex;
		}
	}

	/**
	 * Failures are logged, not thrown, so callers can use it in a finally block; a null connection
	 * is skipped.
	 */
	public static void returnRedis(WMSRedisCluster wmsRedisCluster, WMSJedis wmsJedis) {
		try {
			if (wmsJedis != null) {
				wmsJedis.close();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception returning redis connection to pool:" + wmsRedisCluster.getPoolName(), ex);
		}
	}

	public static WMSRedisCluster getWMSRedisClusterObj(String poolName) {
		// Returns null for an unknown pool name.
		return POOLNAME_VS_REDISCLUSTER.getOrDefault(poolName, null);
	}

	/**
	 * Returns the live registry, so later create and reInitialize calls show through it, and
	 * changes made by callers alter the registry.
	 */
	public static Map <String, WMSRedisCluster> getWMSRedisClusterMap(){
		return POOLNAME_VS_REDISCLUSTER;
	}

	public static WMSJedisPool getWMSJedisPoolObj(String poolName) {
		return POOLNAME_VS_JEDISPOOL.getOrDefault(poolName, null);
	}

	public static String getHostIP(String poolName) {
		// Returns "NA" for an unknown pool name.
		return POOLNAME_VS_HOSTIP.getOrDefault(poolName, "NA");
	}

	public static Map <String, WMSJedisPool> getWMSJedisPoolMap(){
		return POOLNAME_VS_JEDISPOOL;
	}
	
	/**
	 * Iterates the pool map and skips names whose cluster entry is missing. A failure on one pool
	 * is logged and the loop moves on. Each row holds ip, server type, configured max and min
	 * idle, active, idle and waiting counts, max and mean borrow wait, db index, and a count of 1.
	 */
	public static void addRedisStats(long timeKey) {
		for (String pName : POOLNAME_VS_JEDISPOOL.keySet()) {
			WMSRedisCluster wmsRedisCluster = getWMSRedisClusterObj(pName);
			WMSJedisPool wmsJedisPool = getWMSJedisPoolObj(pName);
			if (wmsRedisCluster == null || wmsJedisPool == null) {
				LOGGER.info("REDIS_MONITOR --> [pName : " + pName + "] not found");
				continue;
			}
			try {
				JedisPool jedisPool = wmsJedisPool.getJedisPool();  
				StatsDB.addDataInstant(timeKey, "redis_monitor", wmsRedisCluster.getIP(), DC.getServertype(), wmsRedisCluster.getMaxIdleConn(), wmsRedisCluster.getMinIdleConn(), jedisPool.getNumActive(), jedisPool.getNumIdle(), jedisPool.getNumWaiters(), jedisPool.getMaxBorrowWaitTimeMillis(), jedisPool.getMeanBorrowWaitTimeMillis(), wmsRedisCluster.getDbName(), 1);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "REDIS_MONITOR --> addRedisStats [Exception][pName : " + pName + "]", e);
				continue;
			}
		}
	}
}
