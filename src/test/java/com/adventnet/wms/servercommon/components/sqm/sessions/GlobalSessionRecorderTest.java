/*
 * Exercises session recording from the calling server's side: registering and unregistering
 * sessions, IP location lookup and its cache, switching between the two recording paths at
 * runtime, the SQM server asking back for live sessions, functional usage counts, and the daily
 * activity report across DCs. The Listener and Updater both hand out the shared SESSIONS list, so
 * that list is what the SQM side asks for and counts. Results land asynchronously in a message log
 * and in stats tables, so the helpers poll both with bounded retries.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorReport;
import com.adventnet.wms.servercommon.components.sqm.sessions.geolocator.GSRGeoLocationFinder;
import com.adventnet.wms.servercommon.components.sqm.sessions.geolocator.GSRGeoLocatorDB;
import com.adventnet.wms.servercommon.components.sqm.sessions.gsr.AbsGSRUpdater;
import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;
import com.adventnet.wms.servercommon.components.sqm.usages.GlobalFunctionalUsageRecorder;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsCollector;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.sqmserver.SQMServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Session recording as a calling server uses it, with the IP-location and SQM stand-ins that
 * TestHome starts: 10.1.x.x is California, 10.2.x.x Tamil Nadu, 10.9.x.x in no range.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GlobalSessionRecorderTest {

    /**
     * A per-run product name keeps stats rows from earlier runs out of the queries.
     */
    static final String PRD = "chat" + System.currentTimeMillis();
    static final ArrayList<String> SESSIONS = new ArrayList<>(List.of("s1", "s2"));
    static File home;

    public static class Listener extends AbsGSRListener {
        public ArrayList<String> getAllSessionIds() {
            return SESSIONS;
        }

        public void reSyncSessions(ArrayList<String> sessions) {
        }
    }

    static class Updater extends AbsGSRUpdater {
        public Long getSessionsCount() {
            return (long) SESSIONS.size();
        }

        public void resyncSessions() {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        home = TestHome.start();
        GlobalSessionRecorder.initV2(new Listener(), new Updater());
        // Setup waits up to 10 s for the location store to initialise, since the lookups in the
        // tests depend on it.
        for (int i = 0; i < 40 && !GSRGeoLocatorDB.isInitialised(); i++) {
            Thread.sleep(250);
        }
        assertTrue(GSRGeoLocatorDB.isInitialised());
    }

    static String messages() throws Exception {
        File file = new File(home, "logs/sqm-messages.log");
        // An absent log reads as empty, so the polling loops keep waiting instead of failing.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    static List<List<Object>> rows(String statType, String db, String query) throws Exception {
        for (int i = 0; i < 60; i++) {
            // Each attempt flushes the stats for the current minute, floored to whole minutes:
            // 125000 ms becomes 120000.
            StatsCollector.collect(System.currentTimeMillis() / 60000 * 60000);
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement(statType, StatsDB.getInfluxPrefix() + db, query);
            if (results != null) {
                // A null result means nothing is stored yet; otherwise the rows of the first
                // series are returned, each carrying the time first, so the selected fields start
                // at index 1.
                return (List) results.get(0).getSeries().get(0).get("values");
            }
            Thread.sleep(500);
        }
        // After 60 tries, about 30 s, the test fails; the return only satisfies the compiler.
        fail("No rows for " + query);
        return null;
    }

    @Test
    @Order(1)
    void sessionsReachTheSQMServerAndTheUsageStats() throws Exception {
        GlobalSessionRecorder.recordRegister("s1", "10.1.2.3", PRD, "z1", "org1");
        GlobalSessionRecorder.recordRegister("s2", "10.2.3.4", PRD, "z2", "org1");
        GlobalSessionRecorder.recordUnRegister("s1", "10.1.2.3", PRD, "z1", "org1", "logout");
        // Waits up to 75 s for the unregister to show up in the log.
        for (int i = 0; i < 150 && !messages().contains("logout"); i++) {
            Thread.sleep(500);
        }
        assertTrue(messages().contains("\"tf346\":1"), messages());
        assertTrue(messages().contains("logout"), messages());
        List<List<Object>> usage = rows("qos", "sqm", "select cc_state, \"count\" from one_day.gsr_usage where prd = '" + PRD + "'");
        assertTrue(usage.stream().anyMatch(row -> row.get(1).equals("IN_TN") && ((Number) row.get(2)).intValue() == 1), usage.toString());
    }

    @Test
    void locationsComeFromTheServiceThenFromTheCache() throws Exception {
        GeoLocator first = GSRGeoLocationFinder.getGeoLocatorData("10.1.9.9");
        assertEquals(List.of("US", "CA", "West Coast Net", "9q8yy"), List.of(first.getCountryCode(), first.getState(), first.getIspName(), first.getGeohash()));
        // The first lookup must have stored its result in the cache under geolocation.
        GeoLocator cached = (GeoLocator) GSRGeoLocatorDB.get("geolocation", "10.1.9.9");
        assertEquals(List.of("US", "CA", "West Coast Net", "9q8yy"), List.of(cached.getCountryCode(), cached.getState(), cached.getIspName(), cached.getGeohash()));

        assertFalse(GSRGeoLocationFinder.getGeoLocatorData("10.9.9.9").isValidData());
        // An address in no range gives invalid data and an error row holding that address in
        // remoteip.
        assertEquals("10.9.9.9", rows("metric", "sqm", "select remoteip, \"count\" from gsr_iploc_error where \"type\" = 'ipLocation_Empty_Data'").get(0).get(1));
    }

    @Test
    void runtimeSwitchesToTheV1PathAndBack() throws Exception {
        assertEquals("Disabled GSR", ((Map) WMSServer.command("globalsessionrecorder opr=disablev2")).get("Status"));
        GlobalSessionRecorder.recordRegister("s3", "10.2.0.1", "mail", "z3", "org2");
        for (int i = 0; i < 40 && !messages().contains("wmsserver_sqm_gsr 1 "); i++) {
            // Each pass flushes the dispatcher before checking the log again, for up to 10 s.
            GSRDispatcher.sendData();
            Thread.sleep(250);
        }
        assertTrue(messages().contains("wmsserver_sqm_gsr 1 [{"), messages());
        assertTrue(messages().contains("\"sid\":\"s3\""), messages());
        // Enabling v2 again leaves the later tests on the v2 path.
        assertEquals("Enabled GSR", ((Map) WMSServer.command("globalsessionrecorder opr=enablev2")).get("Status"));
        assertEquals("Invalid opr", ((Map) WMSServer.command("globalsessionrecorder opr=nosuch")).get("Status"));
    }

    @Test
    void sqmServerGetsTheCallersSessions() throws Exception {
        // The SQM server asks this server on port 7171 for its session ids and gets the SESSIONS
        // list back.
        assertEquals(List.of("s1", "s2"), HttpDataWraper.getObject(SQMServer.ask("127.0.0.3", "127.0.0.1", 7171, "get_all_sids", null)));
    }

    @Test
    void functionalUsageIsCountedPerSubCategory() throws Exception {
        GlobalFunctionalUsageRecorder.init();
        GlobalFunctionalUsageRecorder.recordRegister("10.2.4.4", PRD, "call", "voice,video");
        List<List<Object>> rows = rows("qos", "global_client_info", "select sub_category, \"count\" from one_week.req_count where prd = '" + PRD + "'");
        // The sub-category list voice,video is split into two rows.
        assertEquals(2, rows.size());
    }

    @Test
    @Order(2)
    void activityMonitorGathersTheReportsOfEachDC() throws Exception {
        // With OrderAnnotation, tests without an order run after those with one, so this runs
        // right after the session test.
        long start = System.currentTimeMillis();
        Map<String, String> reports = ActivityMonitorReport.DailyStatus.getDailyStatus(List.of("local", "in1", "zz9"), null, null, false);
        // The whole gathering must take under 20 s even with the unknown DC zz9 in the list.
        assertTrue(System.currentTimeMillis() - start < 20000);
        // zz9 gives no report, so only the DCs that answered appear as keys.
        assertEquals(Set.of("local", "in1"), reports.keySet());
        for (String report : reports.values()) {
            Map activity = (Map) ((Map) HttpDataWraper.getObject(report)).get("activity");
            assertEquals(1, ((Number) activity.get(PRD)).intValue(), report);
        }
    }
}
