/*
 * Waits for the logging session to Cassandra and clears every per-day log table of the last 30
 * days. It then creates, lists and deletes tables named wmslog_day followed by the epoch day
 * number, and checks the answers to bad input and to a non-admin role.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.logging.WMSLogDatastaxManager;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The "wmslogger" admin runtime on the per-day log tables, against the Cassandra that the test
 * command starts.
 */
class WmsLoggerRuntimeTest {

    static Object run(String line) {
        return WMSServer.command(line);
    }

    @Test
    void perDayTablesAreMadeListedAndDeleted() throws Exception {
        TestHome.start();
        // Polls up to 120 times at 500 ms, about 60 s in all, for the default session.
        for (int i = 0; i < 120 && WMSLogDatastaxManager.getDefaultSession() == null; i++) {
            Thread.sleep(500);
        }
        assertEquals(Map.of("Status", "Session initiated"), run("wmslogger"));
        for (Object table : (List) ((Map) run("wmslogger opr=gettables days=30")).get("Tables")) {
            run("wmslogger opr=delete cfname=" + table);
        }
        // Whole days since the epoch in UTC, e.g. 86400000 ms gives day 1; the table names carry
        // this number.
        long today = System.currentTimeMillis() / 86400000;
        // days=2 creates the tables for today and tomorrow, which the answer reports as the start
        // day and the end day.
        assertEquals(Map.of("Status", "Table created for 2 Day(s)", "Start Day", today, "End Day", today + 1), run("wmslogger opr=create days=2"));
        assertEquals(List.of("wmslog_day" + today, "wmslog_day" + (today + 1)), ((Map) run("wmslogger opr=gettables days=3")).get("Tables"));
        assertEquals(Map.of("Status", "Table wmslog_day" + (today + 1) + " deleted successfully"), run("wmslogger opr=delete cfname=wmslog_day" + (today + 1)));
        // Without days, gettables lists only today's table here.
        assertEquals(List.of("wmslog_day" + today), ((Map) run("wmslogger opr=gettables")).get("Tables"));
        // A request for 40 days is answered as created for 1 day.
        assertEquals("Table created for 1 Day(s)", ((Map) run("wmslogger opr=create days=40")).get("Status"));
        assertEquals(Map.of("Status", "Invalid Days"), run("wmslogger opr=create days=x"));
        assertEquals(Map.of("Status", "Enter cfname"), run("wmslogger opr=delete"));
        assertEquals(Map.of("Status", "Enter valid cfname, should start with wmslog_day"), run("wmslogger opr=delete cfname=users"));
    }

    @Test
    void nonAdminsAreRefused() throws Exception {
        TestHome.start();
        // The _role parameter carries the caller's role, and viewer may not run create.
        Hashtable params = new Hashtable<>(Map.of("_role", "viewer", "opr", "create", "days", "1"));
        assertEquals(Map.of("Status", "You are not authorised to do this operation"), RuntimeAdmin.execute("wmslogger", params));
    }
}
