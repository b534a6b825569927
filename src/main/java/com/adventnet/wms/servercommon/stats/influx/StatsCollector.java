/*
 * One collector thread loops. It sleeps until the next whole minute, then flushes every StatRecord
 * in StatsDB's map under the start of the minute that just ended. Each non-null batch is queued on
 * StatsByteArrayUploader, followed by a SystemStats batch for the same minute. lastRun and batches
 * are written here and read by getStatus. Failures other than an interrupt are logged, and the
 * loop goes on.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * At each minute boundary, hands the rows that every aggregated StatRecord gathered in the minute
 * that ended to StatsByteArrayUploader, stamped with that minute's start. In drain mode an
 * interrupt makes it hand over what is left and stop.
 */
public class StatsCollector implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(StatsCollector.class.getName());
    private static volatile long lastRun, batches;
    private static volatile Thread thread;

    @Override
    public void run() {
        thread = Thread.currentThread();
        thread.setName(StatsDB.STATS_THREAD_PREFIX + "StatsCollector");
        ThreadsManager.add("StatsDB", "StatsCollector", "collect_aggregated");
        while (true) {
            long now = System.currentTimeMillis();
            try {
                // At 12:00:42.500, now % 60000 is 42500, so the thread sleeps 17500 ms and then
                // collects with key 12:00:00.000, the start of the minute whose rows were
                // gathered.
                Thread.sleep(60000 - now % 60000);
                collect(now - now % 60000);
                StatsByteArrayUploader.add(new SystemStats(now - now % 60000));
            } catch (InterruptedException e) {
                // Outside drain mode the interrupt is dropped, and the loop sleeps to the next
                // boundary again.
                if (StatsDB.isDrainMode()) {
                    // Uses the key of the minute still in progress, so its partial rows are sent;
                    // no SystemStats batch is queued on this path.
                    collect(now - now % 60000);
                    StatsDB.notifyComplete("StatsCollector");
                    break;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "PS --> StatsCollector could not collect", e);
            }
        }
        ThreadsManager.remove();
    }

    public static void collect(long timeKey) {
        for (Object record : StatsDB.getStatsMap().values()) {
            Stats stats = ((StatRecord) record).flush(timeKey);
            if (stats != null) {
                StatsByteArrayUploader.add(stats);
                batches++;
            }
        }
        // Set after every pass, even one that queued nothing.
        lastRun = System.currentTimeMillis();
    }

    static Object getStatus() {
        Hashtable<String, String> status = new Hashtable<>();
        status.put("Alive", String.valueOf(thread != null && thread.isAlive()));
        status.put("Last run", lastRun == 0 ? "-" : WMSUtil.HumanReadable.getTime(lastRun));
        status.put("Batches queued", String.valueOf(batches));
        return status;
    }
}
