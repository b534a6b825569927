/*
 * Registers each BufferedQueue weakly, so a queue no longer referenced elsewhere drops out, and
 * writes a stats row for each queue on every call.
 */
package com.adventnet.wms.servercommon.components.queue;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Every buffered queue of the server, for the minute's stats of their files.
 */
public class BQInventory {

    private static final Set<BufferedQueue> QUEUES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static void add(BufferedQueue queue) {
        QUEUES.add(queue);
    }

    /**
     * One "bq" row per queue that has used files: created, processed, ms saving and loading,
     * remaining.
     */
    public static void updateBQStats() {
        // Floors to the start of the minute: 125000 ms gives 120000.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // A synchronized set must be locked by hand while iterating, or a queue added meanwhile
        // breaks the loop.
        synchronized (QUEUES) {
            for (BufferedQueue queue : QUEUES) {
                long[] stats = queue.getFileStats();
                if (stats[0] > 0 || stats[4] > 0) {
                    StatsDB.addDataInstant(minute, "bq", queue.getComponent(), queue.getName(), stats[0], stats[1], stats[2], stats[3], stats[4]);
                }
            }
        }
    }
}
