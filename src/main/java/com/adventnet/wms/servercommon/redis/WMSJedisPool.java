/*
 * Thin wrapper: getWMSResource borrows from the underlying JedisPool, getJedisPool exposes the
 * pool, and destroy closes it.
 */
package com.adventnet.wms.servercommon.redis;

import redis.clients.jedis.JedisPool;

/**
 * A Jedis pool registered under a pool name by WMSRedisConnectionPoolHandler.
 */
public class WMSJedisPool {

	private final JedisPool jedisPool;

	public WMSJedisPool(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	public JedisPool getJedisPool() {
		return jedisPool;
	}

	/**
	 * Borrows a connection; closing it returns it to this pool.
	 */
	public WMSJedis getWMSResource(String hostIP) {
		// Each call takes a new connection from the pool, and the caller must close it.
		return new WMSJedis(jedisPool.getResource(), hostIP);
	}

	public void destroy() {
		jedisPool.close();
	}
}
