/*
 * Runtimes sit in a concurrent map by name. execute forwards a command to one of them. A single
 * daemon thread, started by startTimer, wakes at each minute boundary and calls every registered
 * runtime's hooks.
 */
package com.adventnet.wms.servercommon.runtime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The registry of admin runtimes by name, and the timer that drives their periodic hooks.
 */
public class RuntimeAdmin {

    private static final Logger LOGGER = Logger.getLogger(RuntimeAdmin.class.getName());
    private static final Map<String, WmsRuntime> RUNTIMES = new ConcurrentHashMap<>();
    private static Thread timer;

    public static void registerRuntime(String name, WmsRuntime runtime) {
        // A second registration under the same name replaces the first.
        RUNTIMES.put(name, runtime);
        LOGGER.info("Registered runtime " + name);
    }

    /**
     * Throws IllegalArgumentException for a name that nothing registered.
     */
    public static Hashtable execute(String name, Hashtable params) {
        WmsRuntime runtime = RUNTIMES.get(name);
        if (runtime == null) {
            throw new IllegalArgumentException("No runtime registered as " + name);
        }
        return runtime.getInfo(params);
    }

    /**
     * Calls every runtime's periodicCollector at each minute boundary with the milliseconds since
     * the previous call, and endOfDay with the day that ended when the date changes.
     */
    public static synchronized void startTimer() {
        // Only the first call starts a thread; later calls return at once.
        if (timer != null) {
            return;
        }
        timer = new Thread(() -> {
            long last = System.currentTimeMillis();
            String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(last));
            while (true) {
                try {
                    Calendar next = Calendar.getInstance();
                    // Calendar is lenient, so second 60 rolls into the next minute: at
                    // 10:15:42.300 the thread sleeps 17,700 ms, until 10:16:00.000.
                    next.set(Calendar.SECOND, 60);
                    next.set(Calendar.MILLISECOND, 0);
                    Thread.sleep(Math.max(0, next.getTimeInMillis() - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good; a later startTimer does nothing,
                    // because timer is still set.
                    return;
                }
                long now = System.currentTimeMillis();
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
                for (Map.Entry<String, WmsRuntime> entry : RUNTIMES.entrySet()) {
                    try {
                        // now - last is about 60,000 ms, but it grows when a sleep or a hook
                        // overruns.
                        entry.getValue().periodicCollector(now - last);
                        // Days are formatted in the default time zone; if periodicCollector
                        // throws, this runtime's endOfDay is skipped for that day.
                        if (!today.equals(day)) {
                            entry.getValue().endOfDay(day);
                        }
                    } catch (Exception e) {
                        // One runtime's failure is logged, and the other runtimes still run.
                        LOGGER.log(Level.WARNING, "Runtime " + entry.getKey() + " failed in its timer hook", e);
                    }
                }
                last = now;
                day = today;
            }
        }, "RuntimeAdmin/timer");
        timer.setDaemon(true);
        timer.start();
    }
}
