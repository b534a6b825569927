/*
 * Registers five throwaway stat keys, then writes through the StatsDB entry points and reads the
 * data back with doFetchAsStatement. Each key writes to a measurement suffixed with RUN, so runs
 * against the same InfluxDB never read each other's rows. Aggregated keys are flushed by calling
 * StatsCollector.collect with a chosen minute, and each test uses its own offset from MINUTE so
 * rows from different tests never share a timestamp. Writes are asynchronous, so every read goes
 * through rows, which polls.
 */
package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Writes and reads through StatsDB against the InfluxDB that the test command starts.
 */
class StatsDBTest {

    static final String RUN = "r" + System.currentTimeMillis();
    /**
     * The start of the current minute, one hour back: e.g. 125000 ms floors to 120000 ms, then
     * 3600000 is taken off, which keeps these timestamps away from the minute the server flushes
     * on its own.
     */
    static final long MINUTE = System.currentTimeMillis() / 60000 * 60000 - 3600000;
    static String db;

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        Hashtable<String, String> defs = new Hashtable<>();
        // Each definition names the stat type, database, retention policy and measurement, plus
        // whether instant writes are allowed; it then lists tag names, an empty group and field
        // names, and t_range, t_sample and t_week add the range, sample-time and retention options
        // their tests cover.
        defs.put("t_instant", "[[qos,qos_test,,instant_" + RUN + ",true],[host,name],[],[value,text]]");
        defs.put("t_agg", "[[qos,qos_test,,agg_" + RUN + ",false],[host],[],[count]]");
        defs.put("t_range", "[[qos,qos_test,,range_" + RUN + ",false,true,1,,,,,3],[type],[],[sizerange]]");
        defs.put("t_sample", "[[qos,qos_test,,sample_" + RUN + ",false,,,60000],[host],[],[count,state]]");
        defs.put("t_week", "[[qos,qos_test,one_week,week_" + RUN + ",true],[host],[],[count]]");
        StatsConf.loadStatsKeyDef(defs);
        // Runs after loading the definitions so the new keys are known when the tests write.
        StatsDB.initialize();
        db = StatsDB.getInfluxPrefix() + "qos_test";
    }

    /**
     * Polls until the query returns rows, and gives the first series' rows.
     */
    static List<List<Object>> rows(String database, String query) throws Exception {
        // Up to 60 tries at 250 ms, about fifteen seconds, before the test fails.
        for (int i = 0; i < 60; i++) {
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", database, query);
            if (results != null) {
                return (List) results.get(0).getSeries().get(0).get("values");
            }
            Thread.sleep(250);
        }
        fail("No rows for " + query + " in " + database);
        return null;
    }

    @Test
    void instantDataLandsWithItsTimeTagsAndFields() throws Exception {
        long time = System.currentTimeMillis() - 5000;
        // Tag and field values with spaces, commas, an equals sign and quotes must survive
        // escaping and come back exactly as given.
        StatsDB.addDataInstant(time, "t_instant", "h 1", "a,b=c", "12.5", "say \"hi\"");
        List<List<Object>> rows = rows(db, "select host, \"name\", value, text from instant_" + RUN);
        assertEquals("[" + time + ", h 1, a,b=c, 12.5, say \"hi\"]", rows.get(0).toString());
    }

    @Test
    void aggregatedDataIsSummedPerTagsAndFlushedAtTheMinute() throws Exception {
        // Two adds to tag a are summed, so 1 + 2 gives 3; exportData adds b separately, and
        // addDataToDB sends its a to another database, where it stays 7.
        StatsDB.addData("t_agg", "a", 1);
        StatsDB.addData("t_agg", "a", 2);
        StatsDB.exportData("t_agg", "b", 4);
        StatsDB.addDataToDB("qos_other", "t_agg", "a", 7);
        StatsCollector.collect(MINUTE);
        assertEquals(List.of(List.of(MINUTE, "a", 3), List.of(MINUTE, "b", 4)), rows(db, "select host, \"count\" from agg_" + RUN));
        assertEquals(List.of(List.of(MINUTE, "a", 7)), rows(StatsDB.getInfluxPrefix() + "qos_other", "select host, \"count\" from agg_" + RUN));
    }

    @Test
    void undefinedKeyIsReportedAsAnErrorWithoutRecursing() throws Exception {
        // An undefined key must produce a statsdb_error row with reason statKey_not_defined and
        // count 1, plus a module_error row with error code 2.
        StatsDB.addData("undefined_" + RUN, "x");
        StatsCollector.collect(MINUTE + 60000);
        List<List<Object>> rows = rows(StatsDB.getInfluxPrefix() + "qos_stats", "select reason, \"count\" from statsdb_error where statkey='undefined_" + RUN + "'");
        assertEquals(List.of(MINUTE + 60000, "statKey_not_defined", 1), rows.get(0));
        assertFalse(rows(StatsDB.getInfluxPrefix() + "qos_stats", "select \"count\" from module_error where errorcode='2'").isEmpty());
        // With moduleerror removed, reporting the undefined key finds its own error key undefined
        // too; the call must still return rather than recurse, and finally restores the key for
        // other tests.
        Object moduleError = StatsDB.getStatsMap().remove("moduleerror");
        try {
            StatsDB.addData("undefined_" + RUN, "x");
        } finally {
            StatsDB.getStatsMap().put("moduleerror", moduleError);
        }
    }

    @Test
    void instantOnlyKeysRefuseAggregatedRecords() throws Exception {
        // t_agg is defined with instant writes off, so this record is refused and counted as
        // statKey_not_instant_dispatch.
        StatsDB.addDataInstant(MINUTE, "t_agg", "c", 1);
        StatsCollector.collect(MINUTE + 120000);
        List<List<Object>> rows = rows(StatsDB.getInfluxPrefix() + "qos_stats", "select reason, \"count\" from statsdb_error where statkey='t_agg' and time = " + (MINUTE + 120000) + "ms");
        assertEquals("statKey_not_instant_dispatch", rows.get(0).get(1));
    }

    @Test
    void namedRetentionPolicyIsMadeBeforeItsFirstWrite() throws Exception {
        // The read names the one_week policy, so it only succeeds if that policy existed when the
        // row was written.
        StatsDB.addDataInstant(MINUTE, "t_week", "h", 1);
        assertEquals(List.of(List.of(MINUTE, "h", 1)), rows(db, "select host, \"count\" from one_week.week_" + RUN));
    }

    @Test
    void rawLineProtocolIsWritten() throws Exception {
        // The trailing timestamp is in milliseconds, as the read-back time MINUTE shows.
        assertTrue(StatsDB.record("qos_test", "raw_" + RUN + ",host=x value=5 " + MINUTE));
        assertEquals(List.of(List.of(MINUTE, "x", 5)), rows(StatsDB.getInfluxPrefix() + "qos_test", "select host, value from raw_" + RUN));
    }

    @Test
    void schemaAndVersionAreRead() throws Exception {
        String fresh = StatsDB.getInfluxPrefix() + "fresh_" + RUN;
        assertTrue(StatsDB.isDBPresent("qos", fresh));
        assertTrue(StatsDB.getDatabases("qos").contains(fresh));
        // record takes the database name without the prefix, while the read goes to the prefixed
        // name.
        StatsDB.record("fresh_" + RUN, "cpu,host=x value=1 " + MINUTE);
        // Waits for the written row so getMeasurements sees cpu.
        rows(fresh, "select * from cpu");
        assertEquals(List.of("cpu"), StatsDB.getMeasurements("qos", fresh));
        assertTrue(StatsDB.getInfluxVersion("qos").startsWith("InfluxDB v1."));
        // An unknown stat type answers with a message rather than a version.
        assertEquals("No Wnet for nowhere", StatsDB.getInfluxVersion("nowhere"));
        assertTrue(StatsDB.doFetchAsJSON(fresh, "select * from cpu").contains("\"series\""));
        assertTrue(StatsDB.doFetch("qos", fresh, "select * from cpu").containsKey("results"));
        assertTrue(StatsDB.doSubmit("qos", "show databases").containsKey("results"));
    }

    @Test
    void blockedStatsAndReadsAreDropped() throws Exception {
        Hashtable<String, String> details = new Hashtable<>();
        StatsDB.blockReadQuery("qos", "blocked_" + RUN, "me", details);
        // A blocked read returns null; after unblocking, the same query returns a result again.
        assertNull(StatsDB.doFetch("qos", "blocked_" + RUN, "show measurements"));
        assertTrue(StatsDB.unblockReadQuery("qos", "blocked_" + RUN));
        assertNotNull(StatsDB.doFetch("qos", "blocked_" + RUN, "show measurements"));
    }

    @Test
    void rangeKeysCountEachValueInItsRange() throws Exception {
        // 0 falls in 0-1, 500 and 999 in 1-1000, and 5000 in 1000-1000000, which gives the counts
        // 1, 2 and 1 asserted below.
        for (int size : new int[]{0, 500, 999, 5000}) {
            StatsDB.addData("t_range", "put", size);
        }
        StatsCollector.collect(MINUTE + 180000);
        long at = MINUTE + 180000;
        assertEquals(List.of(List.of(at, "0-1", 1), List.of(at, "1-1000", 2), List.of(at, "1000-1000000", 1)),
                rows(db, "select \"range\", sizerange from range_" + RUN + " where \"type\" = 'put'"));
    }

    @Test
    void sampleTimeKeysAreWrittenAtTheirSlotWithTextsAsLastValue() throws Exception {
        // Waits while now is within 2 seconds of a minute boundary: at 59000 ms into the minute
        // (61000) % 60000 is 1000, below 4000, so it waits; at 2500 ms, 4500 passes.
        while ((System.currentTimeMillis() + 2000) % 60000 < 4000) {
            Thread.sleep(100); // not across a minute, nor beside the server's own flush at the minute
        }
        long slot = System.currentTimeMillis() / 60000 * 60000;
        // The text "2" is added as a number, so the count is 1 + 2 = 3, and state keeps the last
        // text given, down.
        StatsDB.addData("t_sample", "a", 1, "up");
        StatsDB.addData("t_sample", "a", "2", "down");
        // Although collect is given a different minute, the row is expected at slot, the minute
        // the data was added in.
        StatsCollector.collect(MINUTE + 240000);
        assertEquals(List.of(List.of(slot, "a", 3, "down")), rows(db, "select host, \"count\", state from sample_" + RUN));
    }
}
