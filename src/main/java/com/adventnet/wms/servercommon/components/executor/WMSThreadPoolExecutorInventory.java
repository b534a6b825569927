/*
 * Keeps a process-wide map from executor name to WMSThreadPoolExecutor, filled by each executor's
 * constructor. Its static methods build fresh string Hashtables of stats from each executor, or
 * forward an admin change to the executor with the given name. The controls and getStats(name)
 * look the name up without checking it, so the name must already be registered; isPresent tells
 * whether it is. ConcurrentHashMap iteration lets executors register while a stats call runs.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Every WMSThreadPoolExecutor by name, with the admin controls that WmstpeRuntime calls.
 */
public class WMSThreadPoolExecutorInventory {

    /**
     * One entry per name; registering a name again replaces the earlier executor, whose threads
     * keep running but are no longer reachable here.
     */
    private static final Map<String, WMSThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<>();

    /**
     * Package-private, so only executors in this package register themselves.
     */
    static void add(String name, WMSThreadPoolExecutor executor) {
        EXECUTORS.put(name, executor);
    }

    public static boolean isPresent(String name) {
        return EXECUTORS.containsKey(name);
    }

    /**
     * The queue size of every executor that has items waiting.
     */
    public static Hashtable<String, String> getBacklogStats() {
        Hashtable<String, String> backlog = new Hashtable<>();
        EXECUTORS.forEach((name, executor) -> {
            // The size is read twice, so an executor whose queue empties between the reads can
            // appear with 0.
            if (executor.getQueueSize() > 0) {
                backlog.put(name, String.valueOf(executor.getQueueSize()));
            }
        });
        return backlog;
    }

    /**
     * Each executor's thread and queue figures.
     */
    public static Hashtable<String, Hashtable<String, String>> getThreadStats() {
        Hashtable<String, Hashtable<String, String>> stats = new Hashtable<>();
        EXECUTORS.forEach((name, executor) -> stats.put(name, executor.getStats()));
        return stats;
    }

    /**
     * Each executor's queue size.
     */
    public static Hashtable<String, String> getBQStats() {
        Hashtable<String, String> sizes = new Hashtable<>();
        EXECUTORS.forEach((name, executor) -> sizes.put(name, String.valueOf(executor.getQueueSize())));
        return sizes;
    }

    /**
     * Each executor's stats as one text.
     */
    public static Hashtable<String, String> getStats() {
        Hashtable<String, String> stats = new Hashtable<>();
        // Hashtable.toString renders each executor's stats as a single {key=value, ...} text.
        EXECUTORS.forEach((name, executor) -> stats.put(name, executor.getStats().toString()));
        return stats;
    }

    /**
     * Returns the executor's freshly built table, so changing it does not affect the executor.
     */
    public static Hashtable<String, String> getStats(String name) {
        return EXECUTORS.get(name).getStats();
    }

    /**
     * Totals over all executors.
     */
    public static Hashtable<String, String> getOverAllStats() {
        // Totals come from parsing each executor's string stats back to numbers, e.g. PoolSize 3
        // and 5 give Threads 8; each executor is read at a different moment.
        long threads = 0, active = 0, queued = 0, completed = 0;
        for (WMSThreadPoolExecutor executor : EXECUTORS.values()) {
            Hashtable<String, String> stats = executor.getStats();
            threads += Long.parseLong(stats.get("PoolSize"));
            active += Long.parseLong(stats.get("ActiveCount"));
            queued += Long.parseLong(stats.get("QueueSize"));
            completed += Long.parseLong(stats.get("CompletedTaskCount"));
        }
        Hashtable<String, String> total = new Hashtable<>();
        total.put("Executors", String.valueOf(EXECUTORS.size()));
        total.put("Threads", String.valueOf(threads));
        total.put("ActiveThreads", String.valueOf(active));
        total.put("QueuedItems", String.valueOf(queued));
        total.put("CompletedTasks", String.valueOf(completed));
        return total;
    }

    /**
     * Workers stop taking items within about one poll, but execute still queues new ones.
     */
    public static void block(String name) {
        EXECUTORS.get(name).block();
    }

    public static void unblock(String name) {
        EXECUTORS.get(name).unblock();
    }

    /**
     * Dropped items are not counted as rejected.
     */
    public static void clearQueue(String name) {
        EXECUTORS.get(name).clearQueue();
    }

    /**
     * 0 removes the limit; a negative limit is refused and false returned.
     */
    public static boolean setMaxQueueLimit(String name, int limit) {
        return EXECUTORS.get(name).setMaxQueueLimit(limit);
    }

    public static boolean setPoolSize(String name, int core, int max) {
        return EXECUTORS.get(name).setPoolSize(core, max);
    }

    public static boolean setCorePoolSize(String name, int core) {
        return EXECUTORS.get(name).setCorePoolSize(core);
    }

    public static boolean setMaximumPoolSize(String name, int max) {
        return EXECUTORS.get(name).setMaximumPoolSize(max);
    }

    public static boolean setKeepAliveTime(String name, long time, TimeUnit unit) {
        return EXECUTORS.get(name).setKeepAliveTime(time, unit);
    }
}
