// Stand-in for the outside instrumentation agent's record of one Redis connection borrow (no registry serves it).
package com.zoho.instrument.redis;

import java.util.logging.Logger;

public class RedisConnectionCall {

    private static final Logger LOGGER = Logger.getLogger(RedisConnectionCall.class.getName());

    private final String key;
    private long startTime;

    private RedisConnectionCall(String key) {
        this.key = key;
    }

    public static RedisConnectionCall newInstance(String ip, String poolName, int db) {
        return new RedisConnectionCall(ip + "/" + poolName + "/" + db);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void complete() {
        complete(null);
    }

    public void complete(Exception ex) {
        long time = System.currentTimeMillis() - startTime;
        LOGGER.fine(key + " took " + time + " ms" + (ex == null ? "" : ", failed: " + ex));
    }
}
