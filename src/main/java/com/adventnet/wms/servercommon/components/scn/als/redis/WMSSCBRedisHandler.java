/*
 * Lends connections from the pooled Redis cluster named "scn" and remembers the wrapper behind
 * each one. The bare Jedis given to callers can then be returned to the pool as that wrapper.
 */
package com.adventnet.wms.servercommon.components.scn.als.redis;

import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.redis.WMSJedis;
import com.adventnet.wms.servercommon.redis.WMSRedisCluster;
import com.adventnet.wms.servercommon.redis.WMSRedisConnectionPoolHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * The server's own handler: pool "scn" of a Redis cluster of the inventory, on the Redis port.
 */
public class WMSSCBRedisHandler implements SCBRedisHandler {

    private final WMSRedisCluster cluster;
    /**
     * Maps each lent Jedis to the WMSJedis it came from; an entry lives from getConnection until
     * returnConnection.
     */
    private final Map<Jedis, WMSJedis> borrowed = new ConcurrentHashMap<>();

    public WMSSCBRedisHandler(String redisCluster) throws Exception {
        cluster = new WMSRedisCluster(redisCluster, "scn").setPort(6379);
        // The pool is created only once per process, so a second handler reuses the existing "scn"
        // pool.
        if (WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("scn") == null) {
            WMSRedisConnectionPoolHandler.create(cluster);
        }
    }

    @Override
    public Jedis getConnection() throws Exception {
        WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
        borrowed.put(jedis.getJResource(), jedis);
        return jedis.getJResource();
    }

    @Override
    public void returnConnection(Jedis jedis) {
        // Removing the entry on return keeps the map limited to the connections currently lent
        // out.
        WMSRedisConnectionPoolHandler.returnRedis(cluster, borrowed.remove(jedis));
    }
}
