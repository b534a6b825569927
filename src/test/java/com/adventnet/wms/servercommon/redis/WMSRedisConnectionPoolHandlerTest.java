/*
 * Exercises WMSRedisConnectionPoolHandler with clusters built from the TPInventory entry wmsredis
 * on port 6379. It covers creating a named pool, borrowing and returning a WMSJedis, the errors
 * for misuse, and the per-pool redis_monitor row that addRedisStats writes to InfluxDB. The
 * handler keeps pools by name for the whole run and rejects a second create of the same name, so
 * every test uses its own pool name.
 */
package com.adventnet.wms.servercommon.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Redis pools described from the inventory, against the Redis that the test command starts.
 */
class WMSRedisConnectionPoolHandlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    @Test
    void poolHandsOutWorkingConnectionsWithAndWithoutInstrumentation() throws Exception {
        // Runs once without and once with instrumentation; the pool names poolfalse and pooltrue
        // and the keys kfalse and ktrue keep the two passes apart.
        for (boolean instrumented : new boolean[]{false, true}) {
            WMSRedisCluster cluster = new WMSRedisCluster("wmsredis", "pool" + instrumented).setPort(6379).setDbName(3).setInstrumentationEnabled(instrumented);
            WMSRedisConnectionPoolHandler.create(cluster);
            WMSJedis jedis = WMSRedisConnectionPoolHandler.getRedisConnection(cluster);
            jedis.getJResource().set("k" + instrumented, "v");
            assertEquals("v", jedis.getJResource().get("k" + instrumented));
            WMSRedisConnectionPoolHandler.returnRedis(cluster, jedis);
            // After the return, 0 active and 1 idle show that the single connection went back into
            // the pool instead of being closed.
            assertEquals(0, WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("pool" + instrumented).getJedisPool().getNumActive());
            assertEquals(1, WMSRedisConnectionPoolHandler.getWMSJedisPoolObj("pool" + instrumented).getJedisPool().getNumIdle());
        }
    }

    @Test
    void misuseGivesItsError() throws Exception {
        WMSException unknown = assertThrows(WMSException.class, () -> new WMSRedisCluster("nocluster", "p"));
        assertEquals("nocluster cluster not found in TPInventory", unknown.getMessage());
        // A cluster with no ips still builds, and its ip field holds the text "null".
        assertEquals("null", new WMSRedisCluster("noips", "p").getHash().get("ip"));
        WMSRedisCluster cluster = new WMSRedisCluster("wmsredis", "twice").setPort(6379);
        WMSRedisConnectionPoolHandler.create(cluster);
        // Creating the same pool name a second time throws.
        assertThrows(WMSException.class, () -> WMSRedisConnectionPoolHandler.create(cluster));
        // A cluster whose pool was never created is refused when a connection is asked for.
        Exception never = assertThrows(Exception.class, () -> WMSRedisConnectionPoolHandler.getRedisConnection(new WMSRedisCluster("wmsredis", "never")));
        assertTrue(never.getMessage().startsWith("Redis connection pool is not initialized"));
    }

    @Test
    void poolStatsAreWrittenPerPool() throws Exception {
        WMSRedisCluster cluster = new WMSRedisCluster("wmsredis", "stats").setPort(6379);
        WMSRedisConnectionPoolHandler.create(cluster);
        WMSRedisConnectionPoolHandler.returnRedis(cluster, WMSRedisConnectionPoolHandler.getRedisConnection(cluster));
        // Truncated to whole seconds, e.g. 12345 ms becomes 12000 ms, so the exact time match
        // below finds the row.
        long time = System.currentTimeMillis() / 1000 * 1000;
        WMSRedisConnectionPoolHandler.addRedisStats(time);
        String db = StatsDB.getInfluxPrefix() + "qos_gridandsysteminfo";
        for (int i = 0; i < 60; i++) {
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", db, "select ip, maxidle from redis_monitor where time = " + time + "ms");
            if (results != null) {
                // The single row carries the local ip and maxidle 20 at the given time.
                assertEquals(List.of(List.of(time, "127.0.0.1", 20)), results.get(0).getSeries().get(0).get("values"));
                return;
            }
            Thread.sleep(250);
        }
        fail("No redis_monitor rows");
    }
}
