/*
 * Lends Jedis connections and takes them back; each connection obtained should be handed back
 * through returnConnection.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import redis.clients.jedis.Jedis;

/**
 * The Redis connections that the ALS side keeps its subscribers and connections in.
 */
public interface SCBRedisHandler {

    Jedis getConnection() throws Exception;

    void returnConnection(Jedis jedis);
}
