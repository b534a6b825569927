/*
 * Keeps, per product, app server and pool, the ALS server an app server registered through, in one
 * Redis hash for the whole cluster. A local map mirrors only the entries that point at this
 * server; initialise rebuilds that map from Redis, so it should run before the cache is read.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WCP connections of the app servers: which ALS server each is connected to for a product
 * and pool, in Redis (hash scn:connections:CLUSTER, field "prd|appserverip|pool", value the ALS
 * IP) and in this server's cache.
 */
public class WCPConnectionInfo {

    /**
     * Holds only fields whose value is this server's IP; concurrent, so registrations and readers
     * on other threads need no locking.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void initialise() throws Exception {
        CACHE.clear();
        ((Map<String, String>) getALLConnnnectionDetails()).forEach((field, alsIp) -> {
            if (alsIp.equals(SCNDistributionManager.getServerIp())) {
                CACHE.put(field, alsIp);
            }
        });
    }

    private static String key() {
        return "scn:connections:" + DC.getCluster();
    }

    public static void add(String prd, String appServerIp, String poolName) throws Exception {
        String field = prd + "|" + appServerIp + "|" + poolName;
        // The cache is written before Redis, so a failing Redis call leaves the entry in the cache
        // only.
        CACHE.put(field, SCNDistributionManager.getServerIp());
        SCBRedisUtil.call(jedis -> jedis.hset(key(), field, SCNDistributionManager.getServerIp()));
    }

    /**
     * The ALS server that the app server is connected to for the product and pool, or "-".
     */
    public static Object getALSIPDetails(String prd, String ip, String poolName) throws Exception {
        String alsIp = SCBRedisUtil.call(jedis -> jedis.hget(key(), prd + "|" + ip + "|" + poolName));
        return alsIp == null ? "-" : alsIp;
    }

    public static Map getALLConnnnectionDetails() throws Exception {
        return SCBRedisUtil.call(jedis -> jedis.hgetAll(key()));
    }

    public static Object getCacheConnectionDetails() {
        // Returns a copy, so callers cannot change the cache.
        return new Hashtable<>(CACHE);
    }
}
