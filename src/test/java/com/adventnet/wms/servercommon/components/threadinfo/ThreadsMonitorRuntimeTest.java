/*
 * Drives the threadsmonitor admin command through WMSServer.command and checks two kinds of
 * result: the replies it returns at once, and what a monitoring cycle leaves behind. Those are the
 * DMTree minute data, threads_info rows in InfluxDB and alerts collected by TestHome. All tests
 * share the one server started in start, so opr switches, the thread-count setting and
 * ThreadsManager registrations carry over from test to test. The alert tests first build real JVM
 * conditions and then run a cycle so the monitor can see them: a monitor held by the test thread,
 * a sleeping registered task, a lock-order deadlock and an uncaught exception.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "threadsmonitor" admin runtime, its minute cycle and the alerts it posts to the QOS
 * receiver.
 */
class ThreadsMonitorRuntimeTest {

    /**
     * Runs once before any test, because every command below needs the server that TestHome.start
     * brings up.
     */
    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    /**
     * Sends one console line and casts the reply; a reply that is not a Hashtable fails here with
     * a ClassCastException.
     */
    static Hashtable run(String line) {
        return (Hashtable) WMSServer.command(line);
    }

    @Test
    void detailsAndEveryOpr() {
        // With no options only the current figures come back; the active count is positive because
        // at least the test thread itself is running.
        Map current = (Map) run("threadsmonitor").get("Current Thread Stat");
        assertTrue((Long) current.get("Active Threads Count") > 0);
        assertTrue(run("threadsmonitor detailed=true").containsKey("Maximum Thread Stat"));
        // Pairs of opr value and expected Status text; each off switch is followed by its on
        // switch, except the grid alert pair, which ends stopped.
        String[] answers = {"stop", "Stopped Successfully", "start", "Started Successfully", "disablelogs", "Disabled Logging",
                "enablelogs", "Enabled Logging", "stopexp", "Stopped Posting Exception", "trackexp", "Started Posting Exception",
                "stoperror", "Stopped Posting Error", "trackerror", "Started Posting Error", "stopdeadlock", "Stopped Posting DeadLockStats",
                "trackdeadlock", "Started Posting DeadLockStats", "stopthreadcount", "Stopped Posting ThreadStats",
                "trackthreadcount", "Started Posting ThreadStats", "startgridalerts", "Started grid alerts", "stopgridalerts",
                "Stopped grid alerts", "disablecomponentalerts", "Stopped Component alerts", "enablecomponentalerts", "Started Component alerts"};
        // Steps by two, so answers[i] is the opr and answers[i + 1] its reply; the opr doubles as
        // the assertion message so a failure names it.
        for (int i = 0; i < answers.length; i += 2) {
            assertEquals(answers[i + 1], run("threadsmonitor opr=" + answers[i]).get("Status"), answers[i]);
        }
        assertEquals(3, ((Map) run("threadsmonitor opr=memusage count=3")).size());
        assertFalse(run("threadsmonitor opr=cpuusage").isEmpty());
        assertEquals("Invalid Opr", run("threadsmonitor opr=nosuch").get("Status"));
    }

    @Test
    void minuteCycleWritesThreadStatsAndTheMatrix() throws Exception {
        // Taken before the cycle so the query below only matches threads_info rows written from
        // now on.
        long before = System.currentTimeMillis();
        // reset=true makes the monitor take its counts now and return them, rather than waiting
        // for the minute.
        Hashtable counts = run("threadsmonitor reset=true");
        assertTrue((Long) counts.get("daemoncount") > 0);
        List children = (List) DMTree.getDataForCurrentMinute().get("children");
        assertTrue(children.toString().contains("nodeName=Daemon Threads, count="), children.toString());
        // Matched on the toString form, where "count=0," only appears for a zero count, since the
        // comma ends the number; "count=05," could not occur.
        assertFalse(children.toString().contains("nodeName=Daemon Threads, count=0,"), children.toString());
        // The InfluxDB write is asynchronous, so this polls up to 40 times at 250 ms, about ten
        // seconds; a null result means no row yet.
        for (int i = 0; i < 40; i++) {
            ArrayList<StatementResult> rows = StatsDB.doFetchAsStatement("qos", StatsDB.getInfluxPrefix() + "qos_gridandsysteminfo",
                    "select daemon_count from threads_info where time >= " + before + "ms");
            if (rows != null) {
                return;
            }
            Thread.sleep(250);
        }
        fail("No threads_info row");
    }

    @Test
    void blockedAndLongRunningThreadsAreAlerted() throws Exception {
        // Held by the test thread while the monitor runs, so the first thread below is really
        // blocked at that moment.
        Object lock = new Object();
        // Counts down once per thread after its ThreadsManager registration, so the monitor never
        // runs before both are registered.
        CountDownLatch registered = new CountDownLatch(2);
        Thread blocked = new Thread(() -> {
            ThreadsManager.add("TestComponent", "blocker", "test");
            // Sets this thread's alerttime entry to 1, the figure the awaited "Blocking for over 1
            // minutes" alert reports.
            ThreadsManager.getThreadDetails().get(Thread.currentThread().getId()).put("alerttime", 1);
            registered.countDown();
            synchronized (lock) {
            }
        }, "blocked-test-thread");
        // A registration under ThreadPoolExecutor with its task timer started, which the monitor
        // is expected to report by the name busy-executor.
        Thread busy = new Thread(() -> {
            ThreadsManager.add("ThreadPoolExecutor", "busy-executor", "test");
            ThreadsManager.startTaskTimer(0);
            registered.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }, "busy-test-thread");
        // Daemon so it cannot keep the JVM alive if the test fails before the interrupt at the
        // end.
        busy.setDaemon(true);
        synchronized (lock) {
            blocked.start();
            busy.start();
            registered.await();
            // Waiting for BLOCKED, not just for the latch, makes sure the thread is already
            // contending for lock when the monitor looks.
            while (blocked.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            // Runs inside the synchronized block so the blocked thread is still waiting during the
            // cycle; the alerts are awaited after the lock is released.
            run("threadsmonitor");
        }
        TestHome.awaitAlert("Blocking for over 1 minutes");
        TestHome.awaitAlert("busy-executor");
        busy.interrupt();
    }

    @Test
    void deadlockHighThreadCountAndUncaughtExceptionsAreAlerted() throws Exception {
        Object a = new Object(), b = new Object();
        CountDownLatch holding = new CountDownLatch(2);
        // Two threads take a and b in opposite orders; the shared latch makes each hold its first
        // lock before reaching for the second, so they always deadlock.
        for (Object[] locks : new Object[][]{{a, b}, {b, a}}) {
            Thread thread = new Thread(() -> {
                synchronized (locks[0]) {
                    holding.countDown();
                    try {
                        holding.await();
                    } catch (InterruptedException e) {
                    }
                    synchronized (locks[1]) {
                    }
                }
            });
            // Daemon, because these threads never finish and must not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        }
        holding.await();
        // Leaves time for both threads, released from the latch, to enter the BLOCKED state on
        // their second lock.
        Thread.sleep(200);
        // A count of -1 is below any real thread count, so the next cycle raises High Thread
        // Usage; the value is set back to 80 once the alerts have arrived.
        assertEquals("Updated Successfully", run("threadsmonitor opr=update count=-1").get("Status"));
        run("threadsmonitor reset=true");
        TestHome.awaitAlert("DeadLock Thread Count : 2");
        TestHome.awaitAlert("High Thread Usage");
        run("threadsmonitor opr=update count=80");

        Thread failing = new Thread(() -> {
            throw new IllegalStateException("test failure");
        });
        failing.start();
        // Joining guarantees the exception has been thrown and the thread has died before the
        // alert is awaited.
        failing.join();
        TestHome.awaitAlert("test failure");
    }

    @Test
    void registrationsOfLiveThreadsSurviveACycle() {
        // Registers the test thread itself, which stays alive through the cycle, so its entry must
        // not be dropped.
        ThreadsManager.add("TestComponent", "main", "test");
        run("threadsmonitor reset=true");
        assertTrue(ThreadsManager.getThreadDetails().containsKey(Thread.currentThread().getId()));
    }
}
