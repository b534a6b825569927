/*
 * Builds a fresh handler after TestHome.start and checks the token, seed list and seed map it
 * reports for the configured bundle. It also checks that a bundle missing from the settings, or a
 * null bundle, yields null answers.
 */
package com.adventnet.wms.servercommon.wdp;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.zoho.wms.wcp.common.util.BIDirectionalMap;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What the WDP client is told of a bundle: the shipped settings give bundle Chat a token and
 * two servers in cluster wdpserver-chat.
 */
class WDPInternalAuthHandlerTest {

    @Test
    void tokenAndSeedsInPositionOrder() throws Exception {
        TestHome.start();
        WDPInternalAuthHandler handler = new WDPInternalAuthHandler();
        assertEquals("local-chat-token", handler.getAccessToken("Chat"));
        assertEquals(List.of("127.0.0.11", "127.0.0.12"), handler.getSeedList("Chat"));
        // The seed map pairs each server with its position as a string, so "0" belongs to the
        // first entry of the seed list and "1" to the second.
        BIDirectionalMap<String, String> seeds = handler.getSeedMap("Chat");
        assertEquals("0", seeds.get("127.0.0.11"));
        assertEquals("1", seeds.get("127.0.0.12"));
    }

    @Test
    void unknownOrNullBundleHasNoSeeds() throws Exception {
        TestHome.start();
        WDPInternalAuthHandler handler = new WDPInternalAuthHandler();
        assertNull(handler.getSeedList("Mail"));
        assertNull(handler.getSeedList(null));
        // For a null bundle getSeedMap still returns a map, since get is called on it without a
        // NullPointerException. getSeedList, by contrast, returns null.
        assertNull(handler.getSeedMap(null).get("127.0.0.11"));
        assertNull(handler.getAccessToken("Mail"));
    }
}
