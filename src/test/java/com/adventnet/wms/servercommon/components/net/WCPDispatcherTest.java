package com.adventnet.wms.servercommon.components.net;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * WCP between servers, here the test server sending to itself over loopback (its cluster
 * wms-local is 127.0.0.1); the WDP cluster of the shipped settings has no server up.
 */
class WCPDispatcherTest {

    public static class EchoServlet implements WCPServlet {
        @Override
        public void wcpService(WCPRequest req, WCPResponse res) {
            res.setResponseData(req.getParam("name") + ":" + req.getData());
            res.sendResponse();
        }
    }

    /**
     * The callback's answer: "response CODE DATA" or "error CODE".
     */
    private static String request(String pool, String path) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        WCPRequest request = new WCPRequest(path);
        request.addHeader("name", "n1");
        request.setData("d1");
        WCPDispatcher.sendRequest(pool, request, new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
                answer.complete("response " + res.getResponseCode() + " " + res.getResponseData());
            }

            public void onError(WCPRequest req, WCPResponse res) {
                answer.complete("error " + res.getResponseCode());
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    void dataMessageReachesTheListenerOfThePoolsContext() throws Exception {
        TestHome.start();
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        WCPSessionManager.registerSessionListener(new WCPSessionManager.SessionListener() {
            public void onSessionCreated(String ip) {
                seen.add("session " + ip);
            }

            public void onSessionClosed(String ip) {
            }
        });
        WCPSessionManager.registerListener("test/data", (ip, type, data) -> seen.add(ip + " " + type + " " + data));
        assertEquals(0, new WCPConnPoolConfig("test-data", "wmsserver", "wmsserver", "wms-local").setContext("test/data").enableAR(true).setClientAsNIO().create());
        WCPDispatcher.sendData("test-data", 2, "hello");
        assertEquals("session 127.0.0.1", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("127.0.0.1 2 hello", seen.poll(5, TimeUnit.SECONDS));
        WCPDispatcher.sendData("test-data", "127.0.0.1", 1, "again");
        assertEquals("127.0.0.1 1 again", seen.poll(5, TimeUnit.SECONDS));

        new WCPConnPoolConfig("test-nolistener", "wmsserver", "wmsserver", "wms-local").setContext("test/none").create();
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("test-nolistener", 1, "lost"));
        new WCPConnPoolConfig("test-down", "wmsserver", "wdpserver", "wdpserver-chat").create();
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("test-down", 1, "lost"));
        assertThrows(Exception.class, () -> WCPDispatcher.sendData("nopool", 1, "lost"));
    }

    @Test
    void requestsAnswerThroughTheCallback() throws Exception {
        TestHome.start();
        WCPServletMapper.addServlet("test/echo", EchoServlet.class.getName());
        new WCPConnPoolConfig("test-req", "wmsserver", "wmsserver", "wms-local").create();
        assertEquals("response 200 n1:d1", request("test-req", "test/echo"));
        assertEquals("error 404", request("test-req", "test/nothing"));
        new WCPConnPoolConfig("test-reqdown", "wmsserver", "wdpserver", "wdpserver-chat").create();
        assertEquals("error 503", request("test-reqdown", "test/echo"));
    }
}
