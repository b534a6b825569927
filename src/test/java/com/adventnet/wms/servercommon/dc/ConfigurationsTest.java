/*
 * Checks that a server key is listed by configurations getStaleKeys until it is read through
 * Configurations.getInteger, and that a read removes it.
 */
package com.adventnet.wms.servercommon.dc;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Labels loaded from conf/configurations, and the "configurations" admin runtime's stale keys.
 */
class ConfigurationsTest {

    @Test
    void keysLeaveTheStaleListOnceRead() throws Exception {
        TestHome.start();
        Map stale = (Map) ((Map) WMSServer.command("configurations getStaleKeys")).get("State Keys");
        assertTrue(((List) stale.get("server")).contains("maxconnections"));
        assertEquals(1000, Configurations.getInteger("server", "maxconnections"));
        // A missing key returns the default given, here 5.
        assertEquals(5, Configurations.getInteger("server", "nokey", 5));
        stale = (Map) ((Map) WMSServer.command("configurations getStaleKeys")).get("State Keys");
        // String.valueOf also covers a server list removed entirely, which turns into "null".
        assertFalse(String.valueOf(stale.get("server")).contains("maxconnections"));
        // The bare command answers with an error naming the option to use.
        assertEquals(Map.of("Error", "use 'config -stale'"), WMSServer.command("configurations"));
    }
}
