/*
 * Checks how WCP delivery fails: one-way data sends throw when no listener takes them, when the
 * target server is down, or when the pool is unknown, while requests report failure through the
 * callback's onError with an HTTP code. Each case first creates a named connection pool and then
 * sends through that name.
 */
package com.adventnet.wms.servercommon.components.net;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * What WCP does when a message or request cannot be delivered: the test server sends to itself
 * over loopback (its cluster wms-local is 127.0.0.1); the WDP cluster of the shipped settings has
 * no server up. The areas' own tests send what is delivered.
 */
class WCPDispatcherTest {

    /**
     * The callback's answer: "response CODE" or "error CODE".
     */
    private static String request(String pool, String path) throws Exception {
        // The future is completed by whichever callback WCP calls; waiting at most 20 s turns a
        // callback that never comes into a TimeoutException.
        CompletableFuture<String> answer = new CompletableFuture<>();
        WCPDispatcher.sendRequest(pool, new WCPRequest(path), new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
                answer.complete("response " + res.getResponseCode());
            }

            public void onError(WCPRequest req, WCPResponse res) {
                answer.complete("error " + res.getResponseCode());
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    void dataMessagesThatReachNoListenerThrow() throws Exception {
        TestHome.start();
        // The pool points at the server's own cluster but at a context with no listener, so
        // delivery reaches the server yet finds nothing to take it.
        new WCPConnPoolConfig("test-nolistener", "wmsserver", "wmsserver", "wms-local").setContext("test/none").create();
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("test-nolistener", 1, "lost"));
        new WCPConnPoolConfig("test-down", "wmsserver", "wdpserver", "wdpserver-chat").create();
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("test-down", 1, "lost"));
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("nopool", 1, "lost"));
    }

    @Test
    void requestsThatReachNoServletOrNoServerErr() throws Exception {
        TestHome.start();
        new WCPConnPoolConfig("test-req", "wmsserver", "wmsserver", "wms-local").create();
        // The own server answers, but with no servlet at the path the callback gets 404; with the
        // target cluster down it gets 503.
        assertEquals("error 404", request("test-req", "test/nothing"));
        new WCPConnPoolConfig("test-reqdown", "wmsserver", "wdpserver", "wdpserver-chat").create();
        assertEquals("error 503", request("test-reqdown", "test/nothing"));
        assertThrows(Exception.class, () -> request("nopool", "test/nothing"));
    }
}
