/*
 * Drives the tes command and TaskExecutorService against the default and background managers of
 * the home, whose task engines hand their messages to RecordingTask. The assertions read
 * RecordingTask.HANDLED and the thread names: -worker- marks a normal thread and -isolation- an
 * isolation thread. All tests share one server, so the isolation and block tests undo the rules
 * they set.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "tes" admin runtime over the task managers of the shipped home.
 */
class TESRuntimeTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    /**
     * Most tes answers carry their result under the Status key.
     */
    static Object status(String line) {
        return ((Map) WMSServer.command(line)).get("Status");
    }

    /**
     * Every submit goes to manager default with crm and r1, the same values that the prd=crm and
     * rkey=r1 scopes below use.
     */
    static void submit(String te, String task, String seqId, String msg) {
        assertTrue(TaskExecutorService.submit("default", te, task, seqId, "crm", "r1", msg));
    }

    @Test
    void tasksOfOneSequenceRunInOrder() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Messages 0, 3, 6 and 9 sleep for 20 ms, so later messages would overtake them if the
            // sequence ran in parallel; order9 comes last and sleeps, so waiting for it covers the
            // whole run.
            submit("notifications", "t", "order", (i % 3 == 0 ? "sleep:20 " : "") + "order" + i);
        }
        assertNotNull(RecordingTask.handledBy("sleep:20 order9"));
        List<String> order = new ArrayList<>();
        // Reduces each record to its digit, e.g. sleep:20 order3@thread gives 3.
        RecordingTask.HANDLED.stream().filter(h -> h.contains("order")).forEach(h -> order.add(h.replaceAll(".*order(\\d).*", "$1")));
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), order);
        // An unknown task engine makes submit return false.
        assertFalse(TaskExecutorService.submit("default", "nosuch", "t", "x", null, null, "m"));
    }

    @Test
    void isolatedWorkRunsOnIsolationThreads() throws Exception {
        // Manual isolation of one sequence id sends its tasks to -isolation- threads, and seqstats
        // lists it under Manual with a count of 1 until it is deisolated.
        assertEquals(Map.of("iso1 is isolated", ""), WMSServer.command("tes opr=iso taskmanager=default taskengine=notifications id=iso1"));
        submit("notifications", "t", "iso1", "isomsg1");
        assertTrue(RecordingTask.handledBy("isomsg1").contains("-isolation-"));
        Map seq = (Map) ((Map) ((Map) ((Map) WMSServer.command("tes opr=seqstats")).get("SequentialIsoStatus")).get("default")).get("notifications");
        assertEquals(Map.of("iso1", 1L), ((Map) seq.get("seqids")).get("Manual"));
        assertEquals(Map.of("iso1 is deisolated", ""), WMSServer.command("tes opr=deiso taskmanager=default id=iso1"));
        submit("notifications", "t", "iso1", "isomsg2");
        assertTrue(RecordingTask.handledBy("isomsg2").contains("-worker-"));

        // Isolating a task without a sequence id makes a parallel rule, and isostats prints the
        // fields that were not set as *.
        assertTrue(status("tes opr=iso taskmanager=default taskengine=notifications task=bulk").toString().startsWith("Isolated engine=notifications task=bulk"));
        submit("notifications", "bulk", null, "bulkmsg");
        assertTrue(RecordingTask.handledBy("bulkmsg").contains("-isolation-"));
        assertEquals(Map.of("default", List.of("engine=notifications task=bulk prd=* rkey=*")), ((Map) WMSServer.command("tes opr=isostats")).get("ParallelIsoStatus"));
        assertTrue(status("tes opr=deiso taskmanager=default taskengine=notifications task=bulk").toString().startsWith("Deisolated"));
        // Each scope is isolated and deisolated at once, so no rule is left over for the None
        // check below.
        for (String scope : new String[]{"prd=crm", "rkey=r1", "taskmanager=default taskengine=events", "taskmanager=default taskengine=events rkey=r1"}) {
            assertTrue(status("tes opr=iso " + scope).toString().startsWith("Isolated"), scope);
            assertTrue(status("tes opr=deiso " + scope).toString().startsWith("Deisolated"), scope);
        }
        assertEquals("None", ((Map) WMSServer.command("tes opr=iso")).get("ParallelIsoStatus"));
        // An iso with no task engine, and an iso or deiso with a missing or unknown task manager,
        // are refused.
        assertEquals("Invalid TaskEngine", status("tes opr=iso taskmanager=default"));
        assertEquals("Invalid TaskManager", status("tes opr=deiso"));
        assertEquals("Invalid TaskManager", status("tes opr=iso taskmanager=nosuch taskengine=x"));
    }

    @Test
    void aSlowSequenceIsIsolatedWhenIsolationIsOn() throws Exception {
        assertEquals("Successfully enabled isolation", status("tes opr=enableisolation taskmanager=default taskengine=events"));
        // With isolation on, this 400 ms task runs past the 300 ms limit written into
        // taskexecutor.xml, so the sequence slow is isolated automatically and its next task runs
        // on an isolation thread.
        submit("events", "t", "slow", "sleep:400 first");
        assertNotNull(RecordingTask.handledBy("sleep:400 first"));
        submit("events", "t", "slow", "second");
        assertTrue(RecordingTask.handledBy("second").contains("-isolation-"));
        assertTrue(TaskExecutorService.deisolate("slow"));
        assertEquals("Successfully disabled isolation", status("tes opr=disableisolation taskmanager=default taskengine=events"));
        submit("events", "t", "slow2", "sleep:400 third");
        assertNotNull(RecordingTask.handledBy("sleep:400 third"));
        // With isolation off, the same 400 ms leaves slow2 out of the auto map.
        assertFalse(TaskExecutorService.getIsolatedSeqIDs().get("default").get("events").get("auto").containsKey("slow2"));
        // Without a task manager, enable and disable act on all managers, and an unknown manager
        // fails.
        assertEquals("Successfully enabled isolation", status("tes opr=enableisolation"));
        assertEquals("Successfully disabled isolation", status("tes opr=disableisolation taskmanager=background"));
        assertEquals("Successfully disabled isolation", status("tes opr=disableisolation"));
        assertEquals("Isolation failed", status("tes opr=enableisolation taskmanager=nosuch"));
    }

    @Test
    void blockedTasksWaitAndDrainedTasksAreLost() throws Exception {
        assertTrue(status("tes opr=block taskmanager=background").toString().startsWith("Blocked"));
        for (int i = 0; i < 4; i++) {
            // Three purge tasks and one other task on the engine cleanup, with the sequence ids d0
            // to d3, wait in the blocked queues.
            assertTrue(TaskExecutorService.submit("background", "cleanup", i < 3 ? "purge" : "other", "d" + i, null, null, "drain" + i));
        }
        Thread.sleep(300);
        assertNull(RecordingTask.HANDLED.stream().filter(h -> h.startsWith("drain")).findAny().orElse(null));
        assertEquals(Map.of("background/cleanup", Map.of("queued", 4L, "isolated", 0L)), status("tes opr=bklg"));
        assertEquals(Map.of("background", List.of("engine=* task=* prd=* rkey=*")), status("tes opr=block"));
        // A drain by sequence id drops only d0, even though 5 are allowed; a drain by task drops 1
        // purge task, because drainCount caps it at 1.
        assertEquals("Dropped 1 task(s)", status("tes opr=drain taskmanager=background id=d0 drainCount=5"));
        assertEquals("Dropped 1 task(s)", status("tes opr=drain taskmanager=background task=purge drainCount=1"));
        // Draining the isolated queues drops nothing, because none of these tasks were isolated; a
        // drain without drainCount is refused.
        assertEquals("Dropped 0 task(s)", status("tes opr=drain taskmanager=background drainCount=5 isolation=true"));
        assertEquals("invalid drain count", status("tes opr=drain taskmanager=background"));
        assertTrue(status("tes opr=unblock taskmanager=background").toString().startsWith("Unblocked"));
        // After the unblock the kept tasks run, so drain2 and drain3 appear, while the drained
        // drain0 never does; that null check waits the full 5 s of handledBy.
        assertNotNull(RecordingTask.handledBy("drain3"));
        assertNotNull(RecordingTask.handledBy("drain2"));
        assertNull(RecordingTask.handledBy("drain0"));
        assertEquals("No pending queues found", status("tes opr=bklg"));

        for (String scope : new String[]{"taskmanager=background taskengine=cleanup", "taskmanager=background taskengine=cleanup task=purge", "prd=crm", "rkey=r1"}) {
            assertTrue(status("tes opr=block " + scope).toString().startsWith("Blocked"), scope);
            assertTrue(status("tes opr=unblock " + scope).toString().startsWith("Unblocked"), scope);
        }
        // With no block left, block alone answers None, and unblock without a manager is refused.
        assertEquals("None", status("tes opr=block"));
        assertEquals("invalid TaskManager", status("tes opr=unblock"));
    }

    @Test
    void threadsAndPoolSizes() {
        // background starts with 1 isolation thread; set changes that count, and getseqthreads
        // reports the new count even when no manager is named.
        assertEquals(1, ((Map) ((Map) status("tes opr=getseqthreads taskmanager=background")).get("background")).get("Isolation threads"));
        assertEquals("Started 1 isolation thread(s)", status("tes opr=startseqthreads taskmanager=background"));
        assertEquals("Isolation threads of background set to 3", status("tes opr=set taskmanager=background thread=3"));
        assertEquals(3, ((Map) ((Map) status("tes opr=getseqthreads")).get("background")).get("Isolation threads"));
        assertEquals("Invalid Thread Count", status("tes opr=set taskmanager=background thread=0"));
        assertEquals("Invalid Thread Count", status("tes opr=set taskmanager=background thread=x"));
        assertEquals("Invalid TaskManager", status("tes opr=set thread=2"));
        // The manager's own ThreadPoolExecutor, read directly to check what each update changed.
        ThreadPoolExecutor pool = TaskExecutorService.MANAGERS.get("background").pool;
        assertEquals("Updated successfully", status("tes opr=update taskmanager=background core=3 max=5"));
        assertEquals(List.of(3, 5), List.of(pool.getCorePoolSize(), pool.getMaximumPoolSize()));
        assertEquals("Updated successfully", status("tes opr=update taskmanager=background core=2"));
        assertEquals(List.of(2, 5), List.of(pool.getCorePoolSize(), pool.getMaximumPoolSize()));
        // Lowering max to 1, below core, brings core down to 1 as well, whereas core=2 alone had
        // left max at 5.
        assertEquals("Updated successfully", status("tes opr=update taskmanager=background max=1"));
        assertEquals(List.of(1, 1), List.of(pool.getCorePoolSize(), pool.getMaximumPoolSize()));
        // Without an opr, or with an unknown one, the command answers Invalid Opr.
        assertEquals("Invalid Opr", status("tes"));
        assertEquals("Invalid Opr", status("tes opr=nosuch"));
    }
}
