package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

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

        static final Map<String, String> RESPONSES = new ConcurrentHashMap<>();
        static final AtomicInteger PENDING = new AtomicInteger();

        /**
         * This DC's report between the two times (epoch ms; the last day where absent): JSON
         * with dc, cluster and the sessions counted per product, or per product and country when
         * detailed.
         */
        public static String fetchActivityMonitorFromInflux(String cluster, String startTime, String endTime, boolean isDetailedSummary) throws Exception {
            long end = endTime == null ? System.currentTimeMillis() : Long.parseLong(endTime);
            long start = startTime == null ? end - 86400000L : Long.parseLong(startTime);
            ArrayList<StatementResult> results = StatsDB.doFetchAsStatement("qos", StatsDB.getInfluxPrefix() + "sqm",
                    "select sum(\"count\") from one_day.gsr_usage where time >= " + start + "ms and time < " + end + "ms group by prd" + (isDetailedSummary ? ", countrycode" : ""));
            Hashtable<String, Object> activity = new Hashtable<>();
            List<Hashtable> series = results == null ? List.of() : results.get(0).getSeries();
            for (Hashtable serie : series) {
                Map tags = (Map) serie.get("tags");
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

        public static void addDailyStatusResponseData(String dc, String responseData) {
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
