/*
 * Builds per-DC activity reports from the gsr_usage measurement in InfluxDB and gathers them from
 * several DCs. fetchActivityMonitorFromInflux answers for this DC. getDailyStatus sends one
 * sqm/activitymonitor request per DC, and the static RESPONSES map and PENDING counter, filled
 * through addDailyStatusResponseData and responseCountDown, carry the replies back to the waiting
 * caller.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.listener.ActivityMonitorDailyStatusCBListener;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.wcp.common.servlet.WCPRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity of the servers: the sessions recorded per product (gsr_usage).
 */
public class ActivityMonitorReport {

    /**
     * One DC's daily status, and the replies of the DCs asked for theirs.
     */
    public static class DailyStatus {

        private static final String POOL = "activitymonitor";
        /**
         * Shared by every call; getDailyStatus clears it and is synchronized, so only one
         * collection runs at a time.
         */
        private static final Map<String, String> RESPONSES = new ConcurrentHashMap<>();
        /**
         * Number of DCs still unanswered; set to the DC count on each call and lowered by
         * responseCountDown.
         */
        private static final AtomicInteger PENDING = new AtomicInteger();
        /**
         * Read and set only inside the synchronized getDailyStatus.
         */
        private static boolean poolCreated;

        /**
         * This DC's report between the two times (epoch ms; the last day where absent): JSON
         * with dc, cluster and the sessions counted per product, or per product and country when
         * detailed.
         */
        public static String fetchActivityMonitorFromInflux(String cluster, String startTime, String endTime, boolean isDetailedSummary) throws Exception {
            long end = endTime == null ? System.currentTimeMillis() : Long.parseLong(endTime);
            // A missing start means one day before the end: with neither given, the window is the
            // last 24 hours; with only a start, it runs from there to now.
            long start = startTime == null ? end - 86400000L : Long.parseLong(startTime);
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", StatsDB.getInfluxPrefix() + "sqm",
                    "select sum(\"count\") from one_day.gsr_usage where time >= " + start + "ms and time < " + end + "ms group by prd" + (isDetailedSummary ? ", countrycode" : ""));
            Hashtable<String, Object> activity = new Hashtable<>();
            // Only the first statement's series are read; a null result yields a report with an
            // empty activity map.
            List<Hashtable> series = results == null ? List.of() : results.get(0).getSeries();
            for (Hashtable serie : series) {
                Map tags = (Map) serie.get("tags");
                // Each series holds one row, whose column 0 is the time and column 1 the summed
                // count.
                Object count = ((List) ((List) serie.get("values")).get(0)).get(1);
                if (isDetailedSummary) {
                    ((Hashtable<String, Object>) activity.computeIfAbsent((String) tags.get("prd"), k -> new Hashtable<String, Object>())).put((String) tags.get("countrycode"), count);
                } else {
                    activity.put((String) tags.get("prd"), count);
                }
            }
            Hashtable<String, Object> report = new Hashtable<>();
            report.put("dc", DC.getDCId());
            report.put("cluster", cluster);
            report.put("activity", activity);
            return HttpDataWraper.getString(report);
        }

        /**
         * Asks each DC for its report between the two times (sqm/activitymonitor: this DC's
         * servers directly, another DC through the inter-DC gateway) and waits until each has
         * answered or erred, or the requests' timeout has passed: the reports by DC.
         */
        public static synchronized Map<String, String> getDailyStatus(List<String> dcIds, String startTime, String endTime, boolean isDetailedSummary) throws Exception {
            if (!poolCreated) {
                new WCPConnPoolConfig(POOL, DC.getServertype(), DC.getServertype(), DC.getCluster()).create();
                poolCreated = true;
            }
            RESPONSES.clear();
            // An empty DC list sets zero, so the wait below ends at once with an empty result; a
            // DC named twice is counted twice but stored once.
            PENDING.set(dcIds.size());
            ActivityMonitorDailyStatusCBListener listener = new ActivityMonitorDailyStatusCBListener();
            for (String dc : dcIds) {
                WCPRequest request = new WCPRequest("sqm/activitymonitor");
                request.addHeader("dc", dc);
                request.addHeader("start_time", startTime);
                request.addHeader("end_time", endTime);
                request.addHeader("detailed_summary", String.valueOf(isDetailedSummary));
                // This DC is reached through the pool without a target; another DC is reached
                // through the URL from DC.getIDBUrl().
                if (dc.equals(DC.getDCId())) {
                    WCPDispatcher.sendRequest(POOL, request, listener);
                } else {
                    WCPDispatcher.sendRequest(POOL, DC.getIDBUrl(), request, listener);
                }
            }
            // Each request ends in an answer or an error within its timeout (30 s) and the wait for the peer beyond it.
            long deadline = System.currentTimeMillis() + 40000;
            // Polls every 100 ms; DCs that have not answered by the deadline are absent from the
            // returned map.
            while (PENDING.get() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // A copy, so the next call's clear does not empty the map the caller holds.
            return new Hashtable<>(RESPONSES);
        }

        public static void addDailyStatusResponseData(String dc, String responseData) {
            // Null values are dropped, since the ConcurrentHashMap rejects nulls.
            if (dc != null && responseData != null) {
                RESPONSES.put(dc, responseData);
            }
        }

        /**
         * One DC less to wait for.
         */
        public static void responseCountDown() {
            PENDING.decrementAndGet();
        }
    }
}
