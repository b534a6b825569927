/*
 * Adapts a pooled Jedis connection to AutoCloseable so callers can use try-with-resources;
 * getJResource gives the raw client.
 */
package com.adventnet.wms.servercommon.redis;

import redis.clients.jedis.Jedis;

/**
 * A connection borrowed from a WMSJedisPool; close returns it to its pool.
 */
public class WMSJedis implements AutoCloseable {

	private final Jedis jedis;

	/**
	 * hostIP is the pool's host, which the callers pass; the connection already knows it.
	 */
	public WMSJedis(Jedis jedis, String hostIP) {
		this.jedis = jedis;
	}

	public Jedis getJResource() {
		return jedis;
	}

	@Override
	public void close() {
		jedis.close();
	}
}
