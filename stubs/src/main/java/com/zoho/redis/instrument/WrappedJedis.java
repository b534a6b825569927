// Stand-in for the outside instrumented Jedis (no registry serves it): runs on the pooled connection and times how long it is held.
package com.zoho.redis.instrument;

import com.zoho.instrument.redis.RedisConnectionCall;

import redis.clients.jedis.Jedis;

public class WrappedJedis extends Jedis {

    private final Jedis jedis;
    private final RedisConnectionCall call;

    public WrappedJedis(Jedis jedis, String hostIP, String poolName) {
        super(jedis.getConnection());
        this.jedis = jedis;
        this.call = RedisConnectionCall.newInstance(hostIP, poolName + "#held", jedis.getDB());
        call.start();
    }

    /**
     * Returns the wrapped connection to its pool.
     */
    @Override
    public void close() {
        call.complete();
        jedis.close();
    }
}
