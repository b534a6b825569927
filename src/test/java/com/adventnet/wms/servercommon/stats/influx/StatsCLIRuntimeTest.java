/*
 * Drives the stats admin command as typed lines and checks the Hashtable replies for several
 * operations: status, stat key lookups, the stat key and read query block lists, key updates and
 * the read query log threshold. Block lists are server state shared by all tests. Each block test
 * therefore unblocks what it blocked, and the empty-list replies at its end rely on that.
 */
package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "stats" admin runtime, typed as console lines.
 */
class StatsCLIRuntimeTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    /**
     * Asserts the type first, so a reply that is not a Hashtable shows its value in the failure
     * instead of a ClassCastException.
     */
    static Hashtable run(String line) {
        Object result = WMSServer.command(line);
        assertTrue(result instanceof Hashtable, String.valueOf(result));
        return (Hashtable) result;
    }

    @Test
    void statusAndKeys() {
        Hashtable status = run("stats opr=status");
        assertEquals("true", ((Map) status.get("Stats Collector")).get("Alive"));
        assertTrue(status.containsKey("Network Status") && status.containsKey("Error Details") && status.containsKey("Dispatcher Status"));
        // The bare command gives the same report as opr=status.
        assertEquals(status.keySet(), run("stats").keySet());
        assertTrue(((List) run("stats opr=statkeys").get("StatKeys")).containsAll(List.of("statsdberror", "moduleerror", "modulefailure")));
        // Records one qos line so the dispatcher has a qos stat type to list.
        StatsDB.record("qos_test", "cli,host=x value=1");
        assertTrue(((List) run("stats opr=liststattypefromdispatcher").get("StatType")).contains("qos"));
        // Several keys may be given comma separated; an unknown key gets "Not defined..." in place
        // of a value.
        assertTrue(run("stats opr=statvalue statkey=moduleerror,nokey").get("nokey").equals("Not defined..."));
        assertEquals("-sk -> statKey should not be empty", run("stats opr=statvalue").get("Show statValue"));
        // Puts data under moduleerror so opr=data has something to show.
        StatsDB.addData("moduleerror", "c", 9, 9, 1);
        assertFalse(((Map) run("stats opr=data statkey=moduleerror").get("statKey")).isEmpty());
        // An unknown key and a missing key both get the same generic error map.
        assertEquals(Map.of("Error", "Exception occurred"), run("stats opr=data statkey=nokey"));
        assertEquals(Map.of("Error", "Exception occurred"), run("stats opr=data"));
    }

    @Test
    void blockListOfStatKeys() {
        // The doubled comma leaves an empty item, which must not stop influx_db_created from being
        // added.
        assertEquals("Added to block stats list", run("stats opr=block statkey=influx_db_created,,nokey").get("influx_db_created"));
        assertEquals("StatKey is not defined in statKeyList", run("stats opr=block statkey=influx_db_created,nokey").get("nokey"));
        assertEquals("StatKey is already blocked", run("stats opr=block statkey=influx_db_created").get("influx_db_created"));
        Map entry = (Map) ((Map) run("stats opr=blklist").get("Block Stats List")).get("influx_db_created");
        // By records the user the server JVM runs as, which is the test's own JVM here.
        assertEquals(System.getProperty("user.name"), entry.get("By"));
        assertEquals("Unblocked", run("stats opr=unblock statkey=influx_db_created").get("influx_db_created"));
        assertEquals("Stat must be already blocked in order to unblock it", run("stats opr=unblock statkey=influx_db_created").get("influx_db_created"));
        // Blocked again so opr=unblockall has an entry to clear; a second unblockall then reports
        // an empty list.
        run("stats opr=block statkey=influx_db_created");
        assertEquals("Unblocked", run("stats opr=unblockall").get("influx_db_created"));
        assertEquals("No stats blocked", run("stats opr=unblockall").get("Block Stats List"));
        assertEquals("No stats blocked", run("stats opr=blklist").get("Block Stats List"));
        assertTrue(run("stats opr=block").get("Block stats").toString().startsWith("No statsKey provided"));
        assertTrue(run("stats opr=unblock").get("UnBlock stats").toString().startsWith("No statsKey provided"));
    }

    @Test
    void blockListOfReads() {
        // Read blocks are keyed as stattype#database, so qos and x give qos#x.
        assertEquals("Added to block readQuery list", run("stats opr=read_block stattype=qos database=x").get("qos#x"));
        assertEquals("ReadQuery already blocked", run("stats opr=read_block stattype=qos database=x").get("qos#x"));
        assertTrue(((Map) run("stats opr=read_blklist").get("Read Blocked List")).containsKey("qos#x"));
        assertEquals("Unblocked", run("stats opr=read_unblock stattype=qos database=x").get("qos#x"));
        assertEquals("No Read Queries Blocked", run("stats opr=read_blklist").get("Read Blocked List"));
        run("stats opr=read_block stattype=qos database=y");
        assertEquals("Unblocked", run("stats opr=read_unblockall").get("qos#y"));
        assertEquals("No stats blocked", run("stats opr=read_unblockall").get("Read Blocked List"));
        // Leaving out the database, or the stat type, gives an error under its own key instead of
        // a block.
        assertTrue(run("stats opr=read_block stattype=qos").containsKey("Block read query"));
        assertTrue(run("stats opr=read_unblock database=x").containsKey("UnBlock read query"));
    }

    @Test
    void updateAndReadThreshold() {
        // The value uses the same bracketed form as the StatsConf definitions in StatsDBTest; the
        // line here defines a key writing measurement cli.
        assertEquals("Updated successfully", run("stats opr=update statkey=t_cli statvalue=[[qos,qos_test,,cli,true],[a],[],[v]]").get("t_cli"));
        assertTrue(run("stats opr=statvalue statkey=t_cli").get("t_cli").toString().contains("cli"));
        // A definition with only the first group is rejected and the exception is reported under
        // the key.
        assertTrue(run("stats opr=update statkey=t_bad statvalue=[[qos]]").get("t_bad").toString().startsWith("Exception caught"));
        assertTrue(run("stats opr=update statkey=t_bad").containsKey("Update stats"));
        assertEquals("30 secs", run("stats opr=readqlogthres time=30").get("readqlogthres"));
        // The allowed range is 10 to 60 seconds, so 5 is refused and the text x is refused the
        // same way.
        assertEquals("-time should be between 10 and 60", run("stats opr=readqlogthres time=5").get("Error"));
        assertEquals("-time should be between 10 and 60", run("stats opr=readqlogthres time=x").get("Error"));
        // Without time, the reply holds both the error and the current value, which is still 30
        // because the refused inputs left it unchanged.
        assertTrue(run("stats opr=readqlogthres").get("Error").toString().startsWith("-time must be provided"));
        assertEquals("30 secs", run("stats opr=readqlogthres").get("readqlogthres"));
    }
}
