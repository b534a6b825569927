/*
 * Dispatchers are made lazily, one per stat type; each is a daemon thread, started in its
 * constructor, that owns a queue and its own counters. dispatch either queues a payload for that
 * thread or writes it in the caller's thread; both paths go through Dispatcher.write, which first
 * prepares the destination. KNOWN_DESTINATIONS remembers each database and policy pair already
 * prepared and is shared by all dispatchers. Shutdown needs initializeSemaphore before interrupt,
 * because the latch counts the dispatchers that exist when it is made, and each draining
 * dispatcher counts it down once.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends line protocol to the InfluxDB of each stat type: one dispatcher thread per stat type
 * takes queued payloads and posts them to /write of the database (with the DC prefix) and
 * retention policy they name, making either the first time it is written.
 */
class StatsDispatchManager {

    private static final Logger LOGGER = Logger.getLogger(StatsDispatchManager.class.getName());
    private static final ConcurrentHashMap<String, Dispatcher> DISPATCHERS = new ConcurrentHashMap<>();
    private static final Set<String> KNOWN_DESTINATIONS = ConcurrentHashMap.newKeySet();
    private static CountDownLatch drainLatch;

    /**
     * Queued payloads are sent by the stat type's dispatcher thread; the others are sent at once
     * by the caller. Returns whether the payload was queued or written.
     */
    static boolean dispatch(String db, String rp, String statType, byte[] payload, String msr, String source, boolean queued) {
        // The first payload of a stat type creates and starts its dispatcher; later calls reuse
        // it.
        Dispatcher dispatcher = DISPATCHERS.computeIfAbsent(statType, Dispatcher::new);
        if (queued) {
            // The queue has no set capacity, so offer does not refuse for lack of room; the array
            // order is the one run unpacks by position.
            return dispatcher.queue.offer(new Object[]{db, rp, payload, msr, source});
        }
        // Runs in the caller's thread but updates the same dispatcher's counters, which are atomic
        // so both threads can update them.
        return dispatcher.write(db, rp, payload, msr, source);
    }

    static void resetDispatcherConfigs() {
        KNOWN_DESTINATIONS.clear();
    }

    /**
     * The database names carry the prefix, so the databases are checked again under the new one.
     */
    static void updateInfluxPrefix() {
        KNOWN_DESTINATIONS.clear();
    }

    /**
     * Counts only the dispatchers present at this moment.
     */
    static void initializeSemaphore() {
        drainLatch = new CountDownLatch(DISPATCHERS.size());
    }

    /**
     * Wakes every dispatcher to send what is queued and stop, waiting up to 10 seconds.
     */
    static void interrupt() {
        for (Dispatcher dispatcher : DISPATCHERS.values()) {
            dispatcher.interrupt();
        }
        try {
            // Returns when all dispatchers have counted down or after 10 seconds, whichever comes
            // first; a dispatcher still busy past that is not waited for.
            drainLatch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "PS --> Drain of dispatchers interrupted", e);
        }
    }

    static Object listStatTypeFromDispatcher() {
        return new ArrayList<>(DISPATCHERS.keySet());
    }

    static Object getNetworkStats() {
        Hashtable<String, Hashtable<String, String>> result = new Hashtable<>();
        for (Dispatcher dispatcher : DISPATCHERS.values()) {
            Hashtable<String, String> figures = new Hashtable<>();
            figures.put("Writes", dispatcher.writes.toString());
            figures.put("Bytes", dispatcher.bytes.toString());
            figures.put("Write time ms", dispatcher.writeTime.toString());
            // Zero means no successful write yet, and is shown as "-".
            figures.put("Last write", dispatcher.lastWrite.get() == 0 ? "-" : WMSUtil.HumanReadable.getTime(dispatcher.lastWrite.get()));
            result.put(dispatcher.statType, figures);
        }
        return result;
    }

    static Object getErrorStats() {
        Hashtable<String, Hashtable<String, String>> result = new Hashtable<>();
        for (Dispatcher dispatcher : DISPATCHERS.values()) {
            Hashtable<String, String> figures = new Hashtable<>();
            figures.put("Failed writes", dispatcher.failures.toString());
            figures.put("Last error", dispatcher.lastError);
            result.put(dispatcher.statType, figures);
        }
        return result;
    }

    static Object getDispatcherThreadStatus() {
        Hashtable<String, Hashtable<String, String>> result = new Hashtable<>();
        for (Dispatcher dispatcher : DISPATCHERS.values()) {
            Hashtable<String, String> figures = new Hashtable<>();
            figures.put("Thread", dispatcher.getName());
            figures.put("Alive", String.valueOf(dispatcher.isAlive()));
            figures.put("Queued", String.valueOf(dispatcher.queue.size()));
            result.put(dispatcher.statType, figures);
        }
        return result;
    }

    private static class Dispatcher extends Thread {

        private final String statType;
        /**
         * Entries are Object arrays of db, rp, payload, msr and source.
         */
        private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        private final AtomicLong writes = new AtomicLong(), bytes = new AtomicLong(), writeTime = new AtomicLong(),
                failures = new AtomicLong(), lastWrite = new AtomicLong();
        /**
         * Text of the latest failure, set by write.
         */
        private volatile String lastError = "-";

        Dispatcher(String statType) {
            super(StatsDB.STATS_THREAD_PREFIX + "Dispatcher-" + statType);
            this.statType = statType;
            // A daemon, so an idle dispatcher does not keep the JVM running.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Object[] item = queue.take();
                    write((String) item[0], (String) item[1], (byte[]) item[2], (String) item[3], (String) item[4]);
                } catch (InterruptedException e) {
                    // Outside drain mode the interrupt is dropped and take is called again. In
                    // drain mode whatever is still queued is written in order, then the latch is
                    // counted down and the thread ends.
                    if (StatsDB.isDrainMode()) {
                        for (Object[] item; (item = queue.poll()) != null; ) {
                            write((String) item[0], (String) item[1], (byte[]) item[2], (String) item[3], (String) item[4]);
                        }
                        drainLatch.countDown();
                        return;
                    }
                }
            }
        }

        boolean write(String db, String rp, byte[] payload, String msr, String source) {
            // The prefix is added at write time, so a prefix change also reaches payloads already
            // queued.
            String database = StatsDB.getInfluxPrefix() + db;
            long start = System.currentTimeMillis();
            try {
                prepare(database, rp);
                // The base URL already carries a query string; precision=ms tells InfluxDB that
                // the line protocol timestamps are in milliseconds.
                HttpURLConnection connection = (HttpURLConnection) new URL(StatsDB.getWriteBaseUrl(statType, database, rp) + "&precision=ms").openConnection();
                connection.setConnectTimeout(StatsConf.getHttpConnectTimeout());
                connection.setReadTimeout(StatsConf.getHttpReadTimeout());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if ("v2".equals(StatsConf.getVersion(statType))) {
                    connection.setRequestProperty("Authorization", "Token " + StatsConf.getToken(statType));
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Any code outside 200-299 fails: 204 / 100 gives 2 and passes, while 400 gives 4
                // and is counted as a failure.
                if (code / 100 != 2) {
                    throw new IOException("HTTP response code: " + code);
                }
                writes.incrementAndGet();
                bytes.addAndGet(payload.length);
                lastWrite.set(System.currentTimeMillis());
                return true;
            } catch (Exception e) {
                failures.incrementAndGet();
                lastError = WMSUtil.HumanReadable.getTime(System.currentTimeMillis()) + " " + source + " " + database + "/" + msr + ": " + e.getMessage();
                LOGGER.log(Level.WARNING, "PS --> Write failed: " + lastError);
                return false;
            } finally {
                // Time spent in prepare and in failed writes is added as well.
                writeTime.addAndGet(System.currentTimeMillis() - start);
            }
        }

        /**
         * Makes the database, and a named retention policy on it, before their first write. A
         * policy's duration is read from its name (day, week, month), or kept forever.
         */
        private void prepare(String database, String rp) throws Exception {
            // Keyed as "database.rp"; a null policy gives the key "database.null".
            if (KNOWN_DESTINATIONS.contains(database + "." + rp)) {
                return;
            }
            // For v2 nothing is made here, and the destination is simply marked known.
            if (!"v2".equals(StatsConf.getVersion(statType))) {
                if (!StatsDB.isDBPresent(statType, database)) {
                    // Nothing is marked known on this path, so the next write to this database
                    // checks again.
                    throw new IOException("Database " + database + " could not be made");
                }
                if (rp != null && !rp.isEmpty()) {
                    // The checks run in order, so "weekday" contains "day" and gets 1d; "rp_month"
                    // gets 30d; "raw" gets INF.
                    String duration = rp.contains("day") ? "1d" : rp.contains("week") ? "7d" : rp.contains("month") ? "30d" : "INF";
                    StatsDB.doSubmit(statType, "create retention policy \"" + rp + "\" on \"" + database + "\" duration " + duration + " replication 1");
                }
            }
            KNOWN_DESTINATIONS.add(database + "." + rp);
        }
    }
}
