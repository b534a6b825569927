/*
 * Checks how WMSBaseCF builds row keys from the datacenter name, an optional server type code and
 * the optional DatastaxManager.server name.
 */
package com.adventnet.wms.servercommon.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.WMSServerTypes;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;

import org.junit.jupiter.api.Test;

/**
 * Row keys prefixed with the Cassandra datacenter and the server.
 */
class WMSBaseCFTest {

    @Test
    void keysCarryTheDatacenterAndServer() {
        assertEquals("datacenter1_k", WMSBaseCF.getRowKey("k"));
        // A null server type falls back to the plain row key, while an unknown type gives null.
        assertEquals("datacenter1_k", WMSBaseCF.getServerKey(null, "k"));
        assertEquals("datacenter1_RS_k", WMSBaseCF.getServerKey(WMSServerTypes.RSERVER.toString(), "k"));
        assertEquals("datacenter1_HS_k", WMSBaseCF.getServerKey("hsserver", "k"));
        assertNull(WMSBaseCF.getServerKey("other", "k"));
        // DatastaxManager.server is static, so the finally block restores null for every other
        // test.
        DatastaxManager.server = "s2";
        try {
            assertEquals("datacenter1_s2_k", WMSBaseCF.getRowKey("k"));
        } finally {
            DatastaxManager.server = null;
        }
    }
}
