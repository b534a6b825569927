/*
 * Opens one shared Cassandra session on WMSLOG in a daemon thread and publishes it through a
 * volatile field. Callers get null until the first open succeeds, so they must handle a missing
 * session.
 */
package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the session on keyspace WMSLOG, which keeps the per-day log tables.
 */
public class WMSLogDatastaxManager {

    private static final Logger LOGGER = Logger.getLogger(WMSLogDatastaxManager.class.getName());
    /**
     * volatile, so callers see a session that the background thread has set.
     */
    private static volatile DatastaxSession defaultSession;

    /**
     * Opens the session in the background, trying again every 10 seconds until Cassandra
     * answers.
     */
    public static void initialize() {
        Thread thread = new Thread(() -> {
            // The loop ends once a session is set, and each failure waits 10 s before the next
            // try; an interrupt during the wait ends the thread with no session.
            while (defaultSession == null) {
                try {
                    defaultSession = DatastaxManager.initialize("WMSLOG", "WMSLOG", false);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "WMSLOG --> Cassandra not reachable, trying again in 10 s: " + e);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }, "WMSLOG/session");
        // A daemon thread, so a retry loop that never succeeds does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Null until the session is up.
     */
    public static DatastaxSession getDefaultSession() {
        return defaultSession;
    }
}
