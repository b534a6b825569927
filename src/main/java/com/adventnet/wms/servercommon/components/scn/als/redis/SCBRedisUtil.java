/*
 * Borrows a connection from the installed handler, runs the given function on it and returns the
 * function's result. initialize must install a handler before the first call.
 */
package com.adventnet.wms.servercommon.components.scn.als.redis;

import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;

import java.util.function.Function;

import redis.clients.jedis.Jedis;

/**
 * Runs the ALS side's Redis calls on the handler's connections.
 */
public class SCBRedisUtil {

    private static SCBRedisHandler handler;

    public static void initialize(SCBRedisHandler redisHandler) {
        handler = redisHandler;
    }

    public static <T> T call(Function<Jedis, T> call) throws Exception {
        Jedis jedis = handler.getConnection();
        try {
            return call.apply(jedis);
        } finally {
            handler.returnConnection(jedis);
        }
    }
}
