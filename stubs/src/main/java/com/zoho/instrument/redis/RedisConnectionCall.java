// Stand-in for the outside instrumentation agent's record of one Redis connection borrow (no registry serves it).
package com.zoho.instrument.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Logger;

public class RedisConnectionCall {

    private static final Logger LOGGER = Logger.getLogger(RedisConnectionCall.class.getName());

    /**
     * Per "ip/pool/db": calls, failures, total milliseconds.
     */
    private static final Map<String, AtomicLongArray> FIGURES = new ConcurrentHashMap<>();

    private final String key;
    private long startTime;

    private RedisConnectionCall(String key) {
        this.key = key;
    }

    public static RedisConnectionCall newInstance(String ip, String poolName, int db) {
        return new RedisConnectionCall(ip + "/" + poolName + "/" + db);
    }

    public static Map<String, AtomicLongArray> getFigures() {
        return FIGURES;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void complete() {
        complete(null);
    }

    public void complete(Exception ex) {
        long time = System.currentTimeMillis() - startTime;
        AtomicLongArray figures = FIGURES.computeIfAbsent(key, k -> new AtomicLongArray(3));
        figures.incrementAndGet(0);
        if (ex != null) {
            figures.incrementAndGet(1);
        }
        figures.addAndGet(2, time);
        LOGGER.fine(key + " took " + time + " ms" + (ex == null ? "" : ", failed: " + ex));
    }
}
