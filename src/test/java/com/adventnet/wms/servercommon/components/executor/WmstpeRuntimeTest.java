/*
 * Runs a WMSThreadPoolExecutor over a BufferedQueue, with RecordingTask as its handler, and drives
 * it through the wmstpe command: stats, block, backlog, drain, queue limit, unblock and pool
 * updates. A second test adds items to a BufferedQueue past its limit of 2, then reopens the same
 * directory to see which items the files kept.
 */
package com.adventnet.wms.servercommon.components.executor;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The "wmstpe" admin runtime over a thread pool executor, and the buffered queue under it.
 */
class WmstpeRuntimeTest {

    static Map run(String line) {
        return (Map) WMSServer.command(line);
    }

    @Test
    void executorIsWatchedAndControlled() throws Exception {
        TestHome.start();
        File dir = Files.createTempDirectory("tpe").toFile();
        // Core 1, max 2, keep-alive 5 s, and queue files in a temp directory with a limit of 10;
        // its thread names start with test-tpe-, which the check below reads.
        WMSThreadPoolExecutor executor = new WMSThreadPoolExecutor("test-tpe", 1, 2, 5, TimeUnit.SECONDS, new BufferedQueue(dir.getPath(), "q", 10, false, "TEST", "TPE"), new RecordingTask());
        executor.execute("tpe1");
        assertTrue(RecordingTask.handledBy("tpe1").startsWith("test-tpe-"));
        assertEquals("1", run("wmstpe name=test-tpe").get("CompletedTaskCount"));
        assertTrue(run("wmstpe opr=ds").containsKey("test-tpe"));
        assertTrue(Integer.parseInt((String) run("wmstpe opr=ts").get("Executors")) >= 1);

        assertEquals(Map.of("result", "Successfully Blocked"), run("wmstpe name=test-tpe opr=block"));
        // The pauses let the block take hold and then show that tpe2 and tpe3 stay queued, so the
        // backlog reports 2.
        Thread.sleep(300);
        executor.execute("tpe2");
        executor.execute("tpe3");
        Thread.sleep(400);
        assertEquals("2", run("wmstpe opr=bkl").get("test-tpe"));
        assertEquals(Map.of("result", "Drained Successfully"), run("wmstpe name=test-tpe opr=drain"));
        // After the drain empties the queue, a limit of 1 lets tpe4 in and refuses tpe5.
        assertEquals(Map.of("result", "Successfully Updated"), run("wmstpe name=test-tpe opr=update maxqueuelimit=1"));
        assertTrue(executor.execute("tpe4"));
        assertFalse(executor.execute("tpe5"));
        assertEquals(Map.of("result", "Successfully Unblocked"), run("wmstpe name=test-tpe opr=unblock"));
        assertNotNull(RecordingTask.handledBy("tpe4"));
        // Neither the drained tpe2 nor the refused tpe5 was ever handled.
        assertNull(RecordingTask.HANDLED.stream().filter(h -> h.startsWith("tpe2") || h.startsWith("tpe5")).findAny().orElse(null));

        assertEquals(Map.of("result", "Successfully Updated"), run("wmstpe name=test-tpe opr=update core=2 max=3"));
        assertEquals("3", run("wmstpe name=test-tpe").get("MaxPoolSize"));
        assertEquals(Map.of("result", "Successfully Updated"), run("wmstpe name=test-tpe opr=update max=4 time=1000"));
        // A max of 0 is refused.
        assertEquals(Map.of("result", "Failed"), run("wmstpe name=test-tpe opr=update max=0"));
        // The tpe=zoho view reports the keep-alive that time=1000 set, as 1000 ms.
        assertEquals("1000 ms", run("wmstpe name=test-tpe tpe=zoho").get("KeepAliveTime"));
        assertEquals(Map.of("result", "Successfully Blocked"), run("wmstpe name=test-tpe opr=block tpe=zoho"));
        assertEquals(Map.of("result", "Invalid WMSThreadPoolExecutor Name"), run("wmstpe name=nosuch opr=block"));
        assertEquals(Map.of("result", "Invalid WMSThreadPoolExecutor Name"), run("wmstpe name=nosuch tpe=zoho"));
    }

    @Test
    void queueKeepsItsOverflowInFilesAcrossARestart() throws Exception {
        File dir = Files.createTempDirectory("bq").toFile();
        // With limit 2 and true, 7 adds leave a size of 7 and two files in the directory.
        BufferedQueue queue = new BufferedQueue(dir.getPath(), "q", 2, true, "TEST", "BQ");
        for (int i = 0; i < 7; i++) {
            queue.add("item" + i);
        }
        assertEquals(7, queue.size());
        assertEquals(2, dir.list().length);
        BufferedQueue restarted = new BufferedQueue(dir.getPath(), "q", 2, true, "TEST", "BQ");
        // A new queue on the same directory holds only item2 to item5, and each get(0) takes the
        // next item off the head.
        assertEquals(4, restarted.size());
        for (int i = 2; i < 6; i++) {
            assertEquals("item" + i, restarted.get(0));
        }
        // Once the queue is empty, get answers null.
        assertNull(restarted.get(10));
        assertEquals("item0", queue.get(0));
        // Opening the directory with false removes its files.
        new BufferedQueue(dir.getPath(), "q", 2, false, "TEST", "BQ");
        assertEquals(0, dir.list().length);
    }
}
