/*
 * Sends service callback events from the test server and checks which listener method each
 * reaches: success, failure with a code, not registered, expired, or timeout. Every Recorder
 * appends a line to the shared OUTCOMES queue and each test polls it in turn, so one stray line
 * would shift later checks. Tests run in the given order: the first runs before any ALS server
 * exists, and each later one calls startALSServers, which starts two child JVMs and three app
 * servers once and keeps them for the class; stop closes the children at the end.
 */
package com.adventnet.wms.servercommon.components.scn;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.appserver.AppServer;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Service callbacks as the README sets them up: the test server is the source, and the ALS
 * cluster als-local holds two ALS servers, this same program on homes made as the README says
 * (127.0.0.2 and 127.0.0.9), with app server stand-ins on 127.0.0.6 (answers 200), 127.0.0.7
 * (answers 500) and 127.0.0.8 (never answers) subscribed at both: what each event comes to
 * reaches the engine's listener.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceCallbackTest {

    /**
     * Filled from the engines' worker threads and drained by the test thread, hence a blocking
     * queue read with timed polls.
     */
    static final LinkedBlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<>();
    static final List<ALSServer> ALS = new ArrayList<>();

    static class Recorder implements CallBackListener {
        public boolean preProcess(WMSServiceCBEvent event) {
            // An event with opr refuse is declined here, and the tests expect no outcome line for
            // it.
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

    /**
     * An ALS server: its home is the shipped one with the README's changes, and its console
     * answers a command a line.
     */
    static class ALSServer {
        final Process process;
        final BufferedReader answers;

        ALSServer(String ip) throws Exception {
            Path home = Path.of("target", "test-als-" + ip);
            TestHome.copy(home);
            Path server = home.resolve("conf/server.properties");
            // The four replacements give the copy its own IP, ALS mode, membership in als-local
            // and the cluster's IP list from TestHome.ALS_CLUSTER; String.replace leaves any text
            // it doesn't find as it is.
            Files.writeString(server, Files.readString(server).replace("ip=127.0.0.1", "ip=" + ip).replace("scn.als=false", "scn.als=true")
                    .replace("cluster=wms-local", "cluster=als-local").replace("cluster.als-local.ips=127.0.0.2", "cluster.als-local.ips=" + TestHome.ALS_CLUSTER));
            // The child runs the same server class on the test's classpath with the copied home;
            // its stderr goes to a file in that home, so stdout carries only console answers.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx256m", "-Dserver.home=" + home.toAbsolutePath(),
                    "-cp", System.getProperty("java.class.path"), WMSServer.class.getName()).redirectError(home.resolve("stderr.log").toFile()).start();
            answers = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }

        /**
         * Writes one command line and flushes so the child sees it at once, then blocks for
         * exactly one line of reply; a command answering with no line or several would hang or
         * misalign later reads.
         */
        String command(String line) throws Exception {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
            return answers.readLine();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        for (String engine : new String[]{"message", "alert", "none"}) {
            // The app servers subscribe to message and alert but none subscribes to none, which
            // gives the not-registered case.
            NotificationExecutorService.startEngine("chat", engine, 2, 1, 5, 1, new Recorder());
        }
        NotificationExecutorService.startEngine("chat", "slow", 2, 1, 5, 1, new Recorder());
        // A separate manager quiet, with its own engine settings, is used only by the slot test.
        NotificationExecutorService.startEngine("quiet", "message", 1, 0, 5, 1, new Recorder());
    }

    /**
     * Starts the ALS servers and the app servers, which subscribe at both.
     */
    static synchronized void startALSServers() throws Exception {
        // The first call starts everything and later calls return at once, which lets the order-1
        // test run with no ALS server up.
        if (!ALS.isEmpty()) {
            return;
        }
        for (String ip : TestHome.ALS_CLUSTER.split(",")) {
            ALS.add(new ALSServer(ip));
        }
        for (ALSServer als : ALS) {
            // Each ALS must accept an scn update before any app server registers.
            assertEquals("{status=Updated successfully}", als.command("scn opr=update days=30"));
        }
        // Each row is an app server's IP, the code passed to AppServer.start, and the listener it
        // registers for.
        String[][] appServers = {{"127.0.0.6", "200", "message"}, {"127.0.0.7", "500", "alert"}, {"127.0.0.8", "0", "slow"}};
        for (String[] appServer : appServers) {
            AppServer.start(appServer[0], 7171, Integer.parseInt(appServer[1]));
            for (String als : new String[]{"127.0.0.9", "127.0.0.2"}) {
                // Registering at both ALS servers lets whichever one handles an event find a
                // subscriber.
                assertTrue(AppServer.register(als, 7171, appServer[0], "crm", "chat", appServer[2]).contains("registered"));
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        for (ALSServer als : ALS) {
            // Closing a child's standard input ends its console; it must then exit with 0 within
            // 60 s.
            als.process.getOutputStream().close();
            assertTrue(als.process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, als.process.exitValue());
        }
    }

    static WMSServiceCBEvent event(String manager, String engine, String opr) {
        WMSServiceCBEvent event = new WMSServiceCBEvent("crm", manager, engine);
        event.setOpr(opr);
        return event;
    }

    @Test
    @Order(1)
    void anEventThatReachesNoALSIsAFailure() throws Exception {
        NotificationExecutorService.sendCBNotification(event("chat", "message", "noals"));
        // No ALS server has been started yet, so the event fails with 503.
        assertEquals("failure noals 503", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void eachOutcomeReachesTheListener() throws Exception {
        startALSServers();
        NotificationExecutorService.sendCBNotification(event("chat", "message", "hello"));
        assertEquals("success hello handled by 127.0.0.6 for 127.0.0.2", OUTCOMES.poll(10, TimeUnit.SECONDS));
        NotificationExecutorService.sendCBNotification(event("chat", "alert", "broken"));
        assertEquals("failure broken 500", OUTCOMES.poll(10, TimeUnit.SECONDS));
        NotificationExecutorService.sendCBNotification(event("chat", "none", "nobody"));
        // No app server registered listener none, so the outcome is not-registered rather than a
        // failure.
        assertEquals("notregistered nobody", OUTCOMES.poll(10, TimeUnit.SECONDS));

        WMSServiceCBEvent expired = event("chat", "message", "late");
        // An expiry one second in the past makes the event expire undelivered, and it must no
        // longer be pending afterwards.
        expired.setExpiryTime(System.currentTimeMillis() - 1000);
        NotificationExecutorService.sendCBNotification(expired);
        assertEquals("expired late", OUTCOMES.poll(10, TimeUnit.SECONDS));
        assertFalse(NotificationExecutorService.isPendingResponse(expired.getNfid()));

        // Two refused events in a row would hold both dispatch slots of the engine.
        NotificationExecutorService.sendCBNotification(event("chat", "message", "refuse"));
        NotificationExecutorService.sendCBNotification(event("chat", "message", "refuse"));
        // One second of silence shows neither refused event reached a listener.
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));
        NotificationExecutorService.sendCBNotification(event("chat", "message", "again"));
        // The next event still goes through, showing the refused ones gave back their slots.
        assertEquals("success again handled by 127.0.0.6 for 127.0.0.2", OUTCOMES.poll(10, TimeUnit.SECONDS));

        // An unknown manager or engine is rejected synchronously with a WMSException rather than
        // through the listener.
        assertEquals("manager - nosuch not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(event("nosuch", "message", "x"))).getMessage());
        assertEquals("Engine - nosuch is not registered", assertThrows(WMSException.class, () -> NotificationExecutorService.sendCBNotification(event("chat", "nosuch", "x"))).getMessage());
    }

    @Test
    @Order(3)
    void anEventWithAnRkeyIsHandledByTheALSServerThatOwnsIt() throws Exception {
        startALSServers();
        WMSServiceCBEvent keyed = event("chat", "message", "keyed");
        keyed.setSCNRkey("r1"); // its hash is odd: the second server of als-local owns it
        NotificationExecutorService.sendCBNotification(keyed);
        assertEquals("success keyed handled by 127.0.0.6 for 127.0.0.9", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(4)
    void aSilentAppServerTimesOutOnceAfterTheRetry() throws Exception {
        startALSServers();
        NotificationExecutorService.sendCBNotification(event("chat", "slow", "silent"));
        // The ALS answers 408 after 30 s; the one retry gets its own 30 s.
        assertNull(OUTCOMES.poll(55, TimeUnit.SECONDS));
        assertEquals("timeout silent", OUTCOMES.poll(20, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void scnOnTheSourceReachesItsEngines() throws Exception {
        startALSServers();
        assertTrue(NotificationExecutorService.getQueueStats().get("chat").containsKey("message"));
        assertEquals(Map.of("Status", "Dropped Successfully"), WMSServer.command("scn opr=dropqueue prd=crm category=chat listener=message"));
        assertEquals(Map.of("Status", "Invalid data"), WMSServer.command("scn opr=dropqueue prd=crm category=chat listener=nosuch"));
        assertEquals(Map.of("Status", "Engine Reset Completed"), WMSServer.command("scn opr=reset prd=crm category=chat listener=message"));
        NotificationExecutorService.sendCBNotification(event("chat", "message", "afterreset"));
        // After the drop and reset the engine still delivers as before.
        assertEquals("success afterreset handled by 127.0.0.6 for 127.0.0.2", OUTCOMES.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(6)
    void anEngineWithoutResponsesOnlyFreesTheSlot() throws Exception {
        startALSServers();
        WMSServiceCBEvent late = event("quiet", "message", "late");
        late.setExpiryTime(System.currentTimeMillis() - 1000);
        NotificationExecutorService.sendCBNotification(late); // answered 412 by the engine itself, in its one slot
        NotificationExecutorService.sendCBNotification(event("quiet", "message", "next"));
        // Polls up to 40 times, 250 ms apart, until crm's count in quiet/message is 0, meaning
        // both events have left that engine.
        for (int i = 0; i < 40 && NotificationExecutorService.getQueueStats().get("quiet").get("message").get("crm") != 0; i++) {
            Thread.sleep(250);
        }
        assertEquals(0, NotificationExecutorService.getQueueStats().get("quiet").get("message").get("crm"));
        // An empty queue shows the engine freed its slot without calling the Recorder.
        assertNull(OUTCOMES.poll(1, TimeUnit.SECONDS));
    }

    @Test
    @Order(7)
    void scnOnAnALSServerAnswersFromLiveData() throws Exception {
        startALSServers();
        ALSServer als = ALS.get(0);
        // Console replies are a Map printed on one line, so each is compared as text.
        assertTrue(als.command("scn").contains("127.0.0.6"));
        assertEquals("{redis data=127.0.0.2}", als.command("scn opr=view prd=crm ip=127.0.0.6 poolname=scn-appserver"));
        assertEquals("{Status={127.0.0.6=0}}", als.command("scn opr=debug prd=crm category=chat listener=message"));
        assertEquals("{Status=Dropped Successfully}", als.command("scn opr=dropqueue prd=crm category=chat listener=message"));
        assertEquals("{Status=Engine Reset Completed}", als.command("scn opr=reset prd=crm category=chat listener=alert"));
        assertEquals("{Status=Invalid data}", als.command("scn opr=reset prd=crm category=chat listener=nosuch"));
        assertEquals("{Status=Invalid command}", als.command("scn opr=view prd=crm"));
        assertEquals("{Status=Deleted Successfully}", als.command("scn delete=cache"));
        assertTrue(als.command("scn").contains("nfe data=[]"));
    }
}
