/*
 * Dispatches SystemStats for a fixed past minute and reads each measurement back from
 * qos_gridandsysteminfo. start sets up what those figures need: a Redis pool, a RocksDB instance
 * with one column family, a WMSThreadPoolExecutor that has run one task, and a background task
 * manager that is blocked with three tasks waiting. The second test turns one stats.properties
 * switch off, reloads StatsConf, and restores the file in finally.
 */
package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.executor.RecordingTask;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.redis.WMSRedisCluster;
import com.adventnet.wms.servercommon.redis.WMSRedisConnectionPoolHandler;
import com.adventnet.wms.servercommon.rocksdb.RocksDBManager;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The minute's system stats with a task engine, a thread pool executor, a Redis pool and a
 * RocksDB instance in use; the server has none of the hits, bandwidth, session and tpestats
 * runtimes that other servers register.
 */
class SystemStatsTest {

    /**
     * Two hours back, so these timestamps never meet StatsDBTest's, which sit one hour back.
     */
    static final long MINUTE = System.currentTimeMillis() / 60000 * 60000 - 7200000;
    static final String DB = "qos_gridandsysteminfo";

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        WMSRedisCluster redis = new WMSRedisCluster("wmsredis", "sysstats").setPort(6379);
        // The handler refuses a second create of the same pool name, so the pool is only made if
        // an earlier setup has not made it already.
        if (WMSRedisConnectionPoolHandler.getWMSRedisClusterObj("sysstats") == null) {
            WMSRedisConnectionPoolHandler.create(redis);
        }
        RocksDBManager.initialize(true);
        HashMap<String, String> families = new HashMap<>();
        families.put("values", "com.adventnet.wms.servercommon.components.backup.wdb.BackupObject$Binding");
        // The single family named values is what the wdb_info query below looks for.
        assertTrue(RocksDBManager.addWDBInstance("sysstatsdb", true, families));
        // Core size 1, maximum 2 and one task run give the 1, 2 and 1 that tpethreadstats must
        // report.
        WMSThreadPoolExecutor executor = new WMSThreadPoolExecutor("sys-tpe", 1, 2, 5, TimeUnit.SECONDS,
                new BufferedQueue(Files.createTempDirectory("systpe").toString(), "q", 1, false, "TEST", "SYS"), new RecordingTask());
        executor.execute("sys1");
        assertNotNull(RecordingTask.handledBy("sys1"));
        assertTrue(TaskExecutorService.submit("default", "events", "t", "sys-seq", null, null, "sysmsg"));
        assertNotNull(RecordingTask.handledBy("sysmsg"));
        // With background blocked, the three tasks below stay queued, so tesbklg and taskqueue
        // both report a size of 3.
        WMSServer.command("tes opr=block taskmanager=background");
        for (int i = 0; i < 3; i++) {
            TaskExecutorService.submit("background", "cleanup", "t", "b" + i, null, null, "waiting" + i);
        }
    }

    /**
     * Unlike the polling helper in StatsDBTest, this returns null after 40 tries, about ten
     * seconds, so a test can assert that no row exists.
     */
    static List<List<Object>> rows(String query) throws Exception {
        for (int i = 0; i < 40; i++) {
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", StatsDB.getInfluxPrefix() + DB, query);
            if (results != null) {
                return (List) results.get(0).getSeries().get(0).get("values");
            }
            Thread.sleep(250);
        }
        return null;
    }

    static String at(long time) {
        return " where time = " + time + "ms";
    }

    @Test
    void everyFigureReachesInflux() throws Exception {
        // Asks for a collection so the gc measurement has figures to report.
        System.gc();
        new SystemStats(MINUTE).dispatch();
        for (String measurement : new String[]{"meminfo", "gc", "diskusage", "cpu_info", "tefpstats", "isolationstats", "tethreadallocation", "tpebqstats"}) {
            assertNotNull(rows("select * from " + measurement + at(MINUTE)), measurement);
        }
        // RocksDB and WDB rows carry their own write time rather than MINUTE, so they are looked
        // for within the last two minutes.
        long recent = System.currentTimeMillis() - 120000;
        assertNotNull(rows("select * from rocksdb_info where db = 'sysstatsdb' and time > " + recent + "ms"));
        assertNotNull(rows("select * from wdb_info where db = 'sysstatsdb' and family = 'values' and time > " + recent + "ms"));
        assertEquals(3, ((Number) rows("select \"size\" from tesbklg" + at(MINUTE) + " and tm = 'background'").get(0).get(1)).intValue());
        assertEquals(3, ((Number) rows("select \"size\" from taskqueue" + at(MINUTE) + " and tm = 'background'").get(0).get(1)).intValue());
        List<List<Object>> tpe = rows("select corepoolsize, maxpoolsize, largestpoolsize from tpethreadstats" + at(MINUTE) + " and executor = 'sys-tpe'");
        // Columns 1 to 3 are taken because column 0 of each row is the time.
        assertEquals(List.of(1, 2, 1), List.of(((Number) tpe.get(0).get(1)).intValue(), ((Number) tpe.get(0).get(2)).intValue(), ((Number) tpe.get(0).get(3)).intValue()));
        assertEquals(20, ((Number) rows("select maxidle from redis_monitor" + at(MINUTE)).get(0).get(1)).intValue());
        WMSServer.command("tes opr=unblock taskmanager=background");
    }

    @Test
    void aSwitchTurnedOffStopsItsRows() throws Exception {
        Path conf = Path.of(ServerUtil.serverHome, "conf", "stats.properties");
        String shipped = Files.readString(conf);
        // Turns off only the wmstpe switch and reloads the configuration before dispatching.
        Files.writeString(conf, shipped.replace("stats.wmstpe=true", "stats.wmstpe=false"));
        StatsConf.initialize();
        try {
            new SystemStats(MINUTE + 60000).dispatch();
            assertNotNull(rows("select * from meminfo" + at(MINUTE + 60000)));
            // Memory figures still arrive at this minute, while null after the full polling period
            // shows no tpethreadstats row was written.
            assertNull(rows("select * from tpethreadstats" + at(MINUTE + 60000)));
        } finally {
            Files.writeString(conf, shipped);
            StatsConf.initialize();
        }
    }
}
