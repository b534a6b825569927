package com.adventnet.wms.servercommon.components.scn;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.appserver.AppServer;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Service callbacks with the test server as source and as ALS server, and app server stand-ins
 * on 127.0.0.6 (answers 200), 127.0.0.7 (answers 500) and 127.0.0.8 (never answers): what each
 * event comes to reaches the engine's listener.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceCallbackTest {

    static final LinkedBlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<>();

    static class Recorder implements CallBackListener {
        public boolean preProcess(WMSServiceCBEvent event) {
            return !"refuse".equals(event.getOpr());
        }

        public void onSuccess(WMSServiceCBEvent event, String responseData) {
            OUTCOMES.add("success " + event.getOpr() + " " + responseData);
        }

        public void onFailure(WMSServiceCBEvent event) {
            OUTCOMES.add("failure " + event.getOpr() + " " + event.getResponseCode());
        }

        public void onTimeout(WMSServiceCBEvent event) {
            OUTCOMES.add("timeout " + event.getOpr());
        }

        public void onCBNotRegistered(WMSServiceCBEvent event) {
            OUTCOMES.add("notregistered " + event.getOpr());
        }

        public void onEventExpired(WMSServiceCBEvent event) {
            OUTCOMES.add("expired " + event.getOpr());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        for (String engine : new String[]{"message", "alert", "none"}) {
            NotificationExecutorService.startEngine("chat", engine, 2, 1, 5, 1, new Recorder());
        }
        NotificationExecutorService.startEngine("chat", "slow", 2, 1, 5, 0, new Recorder());
        NotificationExecutorService.startEngine("quiet", "message", 2, 0, 5, 1, new Recorder());
        String[][] appServers = {{"127.0.0.6", "200", "message"}, {"127.0.0.7", "500", "alert"}, {"127.0.0.8", "0", "slow"}};
        for (String[] appServer : appServers) {
            AppServer.start(appServer[0], 7171, Integer.parseInt(appServer[1]));
            assertTrue(AppServer.register("127.0.0.1", 7171, appServer[0], "crm", "chat", appServer[2]).contains("registered"));
        }
    }

    static WMSServiceCBEvent event(String manager, String engine, String opr) {
        WMSServiceCBEvent event = new WMSServiceCBEvent("crm", manager, engine);
        event.setOpr(opr);
        return event;
    }

    @Test
    @Order(1)
    void anEventThatCannotBeSentIsAFailure() throws Exception {
        NotificationExecutorService.sendCBNotification(event("chat", "message", "nopool"));
        assertEquals("failure nopool 400", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void eachOutcomeReachesTheListener() throws Exception {
        assertTrue(CallBackExecutorService.initialize("wms-local"));
        assertTrue(CallBackExecutorService.isInitialized());
        NotificationExecutorService.sendCBNotification(event("chat", "message", "hello"));
        assertEquals("success hello handled by 127.0.0.6", OUTCOMES.poll(10, TimeUnit.SECONDS));
        NotificationExecutorService.sendCBNotification(event("chat", "alert", "broken"));
        assertEquals("failure broken 500", OUTCOMES.poll(10, TimeUnit.SECONDS));
        NotificationExecutorService.sendCBNotification(event("chat", "none", "nobody"));
        assertEquals("notregistered nobody", OUTCOMES.poll(10, TimeUnit.SECONDS));

        WMSServiceCBEvent expired = event("chat", "message", "late");
        expired.setExpiryTime(System.currentTimeMillis() - 1000);
        NotificationExecutorService.sendCBNotification(expired);
        assertEquals("expired late", OUTCOMES.poll(10, TimeUnit.SECONDS));
        assertFalse(NotificationExecutorService.isPendingResponse(expired.getNfid()));

        NotificationExecutorService.sendCBNotification(event("chat", "message", "refuse"));
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));

        assertEquals("manager - nosuch not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(event("nosuch", "message", "x"))).getMessage());
        assertEquals("Engine - nosuch is not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(event("chat", "nosuch", "x"))).getMessage());

        WMSServiceCBEvent slow = event("chat", "slow", "silent");
        NotificationExecutorService.sendCBNotification(slow);
        Thread.sleep(1000);
        assertTrue(NotificationExecutorService.isPendingResponse(slow.getNfid()));
        assertEquals("timeout silent", OUTCOMES.poll(45, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void queuesAndEnginesAreManaged() throws Exception {
        Map stats = NotificationExecutorService.getQueueStats();
        assertTrue(((Map) stats.get("chat")).containsKey("message"), stats.toString());
        assertTrue(NotificationExecutorService.dropDispatchQueue("chat", "message", "crm"));
        assertFalse(NotificationExecutorService.dropDispatchQueue("chat", "nosuch", "crm"));
        assertTrue(NotificationExecutorService.resetEngine("chat", "message"));
        NotificationExecutorService.sendCBNotification(event("chat", "message", "afterreset"));
        assertEquals("success afterreset handled by 127.0.0.6", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(4)
    void anEngineWithoutResponsesOnlyFreesTheSlot() throws Exception {
        WMSServiceCBEvent answered = event("quiet", "message", "noresponse");
        answered.setNfid("nf-" + System.nanoTime());
        answered.setResponseCode("408");
        assertDoesNotThrow(() -> NotificationExecutorService.updateResponse(answered));
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void scnRuntimeAnswersFromLiveData() throws Exception {
        Map summary = (Map) WMSServer.command("scn");
        assertTrue(summary.get("nfe data").toString().contains("127.0.0.6"), summary.toString());
        assertEquals(Map.of("redis data", "127.0.0.1"), WMSServer.command("scn opr=view prd=crm ip=127.0.0.6 poolname=scn-appserver"));
        assertEquals(Map.of("Status", Map.of("127.0.0.6", 0)), WMSServer.command("scn opr=debug prd=crm category=chat listener=message"));
        assertEquals(Map.of("Status", "Dropped Successfully"), WMSServer.command("scn opr=dropqueue prd=crm category=chat listener=message"));
        assertEquals(Map.of("Status", "Engine Reset Completed"), WMSServer.command("scn opr=reset prd=crm category=chat listener=alert"));
        assertEquals(Map.of("status", "Updated successfully"), WMSServer.command("scn opr=update days=5"));
        assertEquals(Map.of("Status", "Invalid command"), WMSServer.command("scn opr=view prd=crm"));
        assertEquals(Map.of("Status", "Deleted Successfully"), WMSServer.command("scn delete=cache"));
        assertEquals(List.of(), ((Map) WMSServer.command("scn")).get("nfe data"));
    }
}
