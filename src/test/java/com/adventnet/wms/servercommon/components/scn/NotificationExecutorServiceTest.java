package com.adventnet.wms.servercommon.components.scn;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.TestHome;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The source side of service callbacks, towards an ALS cluster (scn-none) that has no server:
 * what each event comes to reaches the engine's listener.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationExecutorServiceTest {

    static final LinkedBlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<>();

    static class Recorder implements CallBackListener {
        public boolean preProcess(WMSServiceCBEvent event) {
            return !"refuse".equals(event.getOpr());
        }

        public void onSuccess(WMSServiceCBEvent event, String responseData) {
            OUTCOMES.add("success " + event.getOpr());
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
        NotificationExecutorService.startEngine("chat", "message", 2, 1, 5, 1, new Recorder());
        NotificationExecutorService.startEngine("quiet", "message", 2, 0, 5, 1, new Recorder());
    }

    static WMSServiceCBEvent event(String manager, String opr) {
        WMSServiceCBEvent event = new WMSServiceCBEvent("crm", manager, "message");
        event.setOpr(opr);
        return event;
    }

    @Test
    @Order(1)
    void anEventThatCannotBeSentIsAFailure() throws Exception {
        NotificationExecutorService.sendCBNotification(event("chat", "nopool"));
        assertEquals("failure nopool 400", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void eachOutcomeReachesTheListener() throws Exception {
        assertTrue(CallBackExecutorService.initialize("scn-none"));
        assertTrue(CallBackExecutorService.isInitialized());
        NotificationExecutorService.sendCBNotification(event("chat", "noals"));
        assertEquals("failure noals 503", OUTCOMES.poll(10, TimeUnit.SECONDS));

        WMSServiceCBEvent expired = event("chat", "late");
        expired.setExpiryTime(System.currentTimeMillis() - 1000);
        NotificationExecutorService.sendCBNotification(expired);
        assertEquals("expired late", OUTCOMES.poll(10, TimeUnit.SECONDS));
        assertFalse(NotificationExecutorService.isPendingResponse(expired.getNfid()));

        NotificationExecutorService.sendCBNotification(event("chat", "refuse"));
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));

        assertEquals("manager - nosuch not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(event("nosuch", "x"))).getMessage());
        WMSServiceCBEvent unknown = new WMSServiceCBEvent("crm", "chat", "nosuch");
        assertEquals("Engine - nosuch is not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(unknown)).getMessage());
    }

    @Test
    @Order(3)
    void queuesAndEnginesAreManaged() throws Exception {
        Map stats = NotificationExecutorService.getQueueStats();
        assertTrue(((Map) stats.get("chat")).containsKey("message"), stats.toString());
        assertTrue(NotificationExecutorService.dropDispatchQueue("chat", "message", "crm"));
        assertFalse(NotificationExecutorService.dropDispatchQueue("chat", "nosuch", "crm"));
        assertTrue(NotificationExecutorService.resetEngine("chat", "message"));
        NotificationExecutorService.sendCBNotification(event("chat", "afterreset"));
        assertEquals("failure afterreset 503", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(4)
    void anEngineWithoutResponsesOnlyFreesTheSlot() throws Exception {
        WMSServiceCBEvent answered = event("quiet", "noresponse");
        answered.setNfid("nf-" + System.nanoTime());
        answered.setResponseCode("408");
        assertDoesNotThrow(() -> NotificationExecutorService.updateResponse(answered));
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));
    }
}
