/*
 * Drives the file transfer service against the running test server: a push and a fetch of the same
 * file, refusals for absent or existing files, the load-test console command and its status
 * reports, a read timeout on a silent peer, and many concurrent WCP requests to clusters used for
 * the first time. A 300003-byte source file is written once under the data home, in a directory
 * named by RUN, and every test reads it or writes beside it. Load-test requests run
 * asynchronously, so tests poll their status through done before asserting.
 */
package com.adventnet.wms.servercommon.components.fts;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.WMSServer;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSLoadTest;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSLoadTestStatus;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File transfers of the test server with itself: over its own IP, and through the inter-DC
 * gateway stand-in, which maps every DC to it.
 */
class FTSTest {

    /**
     * A per-run suffix keeps each run's files and request ids apart from those left by earlier
     * runs.
     */
    static final String RUN = "r" + System.currentTimeMillis();
    static Path source;

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        source = Path.of(ServerUtil.dataHome, "fts", RUN, "source.txt");
        Files.createDirectories(source.getParent());
        // The trailing end marks the file's tail, so a truncated copy fails the string comparison.
        Files.writeString(source, "x".repeat(300000) + "end");
    }

    /**
     * A remote file on the server's own cluster at loopback; its relative path lands under the
     * data home of the receiving server, which is this one.
     */
    static RemoteFile self(String path) {
        return new RemoteFile(null, "wms-local", path, "127.0.0.1", null, true);
    }

    static Map run(String line) {
        return (Map) WMSServer.command(line);
    }

    @Test
    void pushAndFetchCarryTheSameBytes() throws Exception {
        FTStatus put = FTS.transferFile(new FTRequest(source.toString(), self("fts/" + RUN + "/pushed.txt"), "p-" + RUN, false));
        assertEquals(200, put.getStatusCode(), put.getStatus());
        assertEquals(Files.readString(source), Files.readString(Path.of(ServerUtil.dataHome, "fts", RUN, "pushed.txt")));

        String fetched = ServerUtil.dataHome + "fts/" + RUN + "/fetched.txt";
        FTStatus get = FTS.fetchFile(new FTRequest(fetched, self("fts/" + RUN + "/source.txt"), "g-" + RUN, false));
        assertEquals(List.of(200, 100), List.of(get.getStatusCode(), get.getProgressPercentage()));
        assertEquals(Files.readString(source), Files.readString(Path.of(fetched)));

        String viaGateway = ServerUtil.dataHome + "fts/" + RUN + "/gateway.txt";
        // Naming DC in2 and leaving the IP null sends the fetch through the inter-DC gateway
        // rather than to a direct address.
        FTStatus idb = FTS.fetchFile(new FTRequest(viaGateway, new RemoteFile("in2", "wms-local", "fts/" + RUN + "/source.txt", null, "12345", true), "i-" + RUN, false));
        assertEquals(200, idb.getStatusCode(), idb.getStatus());
        assertEquals(Files.readString(source), Files.readString(Path.of(viaGateway)));
        assertSame(idb, FTS.getStatusMap().get(idb.getStreamId()));
    }

    @Test
    void missingOrKeptFilesAreNotFetched() throws Exception {
        String dest = ServerUtil.dataHome + "fts/" + RUN + "/none.txt";
        // The fetch must fail before creating the destination, so no empty or partial file is left
        // behind.
        Exception missing = assertThrows(Exception.class, () -> FTS.fetchFile(new FTRequest(dest, self("fts/" + RUN + "/nosuch.txt"), "m-" + RUN, false)));
        assertFalse(Files.exists(Path.of(dest)), missing.toString());
        // Fetching onto the existing source path with the last flag false ends with 409 rather
        // than a copy.
        FTStatus kept = FTS.fetchFile(new FTRequest(source.toString(), new RemoteFile(null, "wms-local", "fts/" + RUN + "/source.txt", "127.0.0.1", null, false), "k-" + RUN, false));
        assertEquals(409, kept.getStatusCode());
    }

    /**
     * Waits until the load-test request has ended.
     */
    static String done(String reqId) throws Exception {
        // Polls at most 80 times, 250 ms apart, about 20 s; a missing entry prints as null and
        // keeps the loop going. The id is returned even if the request never ended, leaving the
        // caller's assertions to fail.
        for (int i = 0; i < 80 && !String.valueOf(run("ftsloadtest operation=status reqid=" + reqId).get(reqId)).contains("Status Code"); i++) {
            Thread.sleep(250);
        }
        return reqId;
    }

    @Test
    void loadTestMovesItsFilesAndReportsThem() throws Exception {
        String reqId = done((String) run("ftsloadtest operation=put file_size=1").get("Request has been started. Check with request id : "));
        // An unknown DC name yields a request that ends in failure; its exception text is checked
        // below.
        String failed = done((String) run("ftsloadtest operation=put file_size=1 dc_name=zz9").get("Request has been started. Check with request id : "));
        Map status = (Map) run("ftsloadtest operation=status reqid=" + reqId).get(reqId);
        assertEquals("200", status.get("Status Code"), status.toString());
        assertEquals("PUT", status.get("Stream Mode"));
        Map all = run("ftsloadtest operation=status");
        assertTrue(((Map) all.get(reqId)).containsKey("Total time taken"), all.toString());
        assertEquals("FTS request failed: 404 WCP 127.0.0.4 answered HTTP 404", ((Map) all.get(failed)).get("Exception in FTS"), all.toString());
        assertTrue(run("ftsloadtest operation=status reqid=all").containsKey(status.get("Stream ID")), status.toString());

        String get = done((String) run("ftsloadtest operation=get file_size=1 dc_name=in1").get("Request has been started. Check with request id : "));
        assertEquals("200", ((Map) run("ftsloadtest operation=status reqid=" + get).get(get)).get("Status Code"));

        assertTrue(String.valueOf(run("ftsloadtest operation=verify file_size=1").get("LastLine")).contains("Line:1023"), run("ftsloadtest operation=verify file_size=1").toString());
        assertEquals(Map.of("Error", "Please enter valid filesize"), run("ftsloadtest operation=verify file_size=0"));
        // Size 0, no size at all, and a size with no generated file each give their own error.
        assertEquals(Map.of("Error", "Invalid filesize"), run("ftsloadtest operation=verify"));
        assertEquals(Map.of("Error", "File does not exists"), run("ftsloadtest operation=verify file_size=99"));
        assertEquals(Map.of("Invalid opr", "Check with 'man ftsloadtest'"), run("ftsloadtest operation=nosuch"));
        assertEquals(Map.of("Invalid ", "_Req ID"), run("ftsloadtest operation=status reqid=nosuch"));
    }

    @Test
    void aRequestWithoutItsTransferYetIsInProgress() throws Exception {
        run("ftsloadtest operation=status");
        // The load-test status map is reached by reflection to add an entry whose transfer has not
        // reported yet, which the status command must show as still in progress.
        Field requests = FTSLoadTest.class.getDeclaredField("loadTestStatus");
        requests.setAccessible(true);
        ((Map) requests.get(null)).put("waiting-" + RUN, new FTSLoadTestStatus("in1", "wms-local"));
        assertEquals(Map.of("Request is ", "in progress"), run("ftsloadtest operation=status reqid=waiting-" + RUN).get("waiting-" + RUN));
    }

    @Test
    void aPushWaitsForTheRemoteAsLongAsItsTimeoutsSay() throws Exception {
        // This socket completes connections through its backlog but never accepts, reads or
        // replies, so only the 1000 ms read timeout can end the push.
        try (ServerSocket silent = new ServerSocket(7171, 50, InetAddress.getByName("127.0.0.10"))) {
            long start = System.currentTimeMillis();
            FTException timedOut = assertThrows(FTException.class, () -> FTS.transferFile(new FTRequest(source.toString(),
                    new RemoteFile(null, "wms-local", "fts/" + RUN + "/slow.txt", "127.0.0.10", null, true), "t-" + RUN, false).setReadTimeoutInMs(1000)));
            assertTrue(timedOut.getMessage().startsWith("FTS request failed: 408"), timedOut.getMessage());
            // Finishing well under 20 s shows the request's own read timeout bounded the wait.
            assertTrue(System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    void transfersStartingTogetherTowardsANewClusterShareItsPool() throws Exception {
        String data = new FTRequest(source.toString(), self("fts/" + RUN + "/source.txt"), "race-" + RUN, false).setStreamId("race-" + RUN)
                .setFileInfo(new FileInfo(source.toString(), 0, null, 0)).toString();
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<FTResponse>> answers = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            RemoteFile remote = new RemoteFile(null, "race" + i + RUN, "fts/" + RUN + "/source.txt", "127.0.0.1", null, true);
            // Each new cluster gets a barrier of 8 parties, matching the 8 pool threads: tasks are
            // taken in order, so all 8 for one cluster run at once and meet; a barrier with more
            // parties than threads could never trip.
            CyclicBarrier together = new CyclicBarrier(8);
            for (int j = 0; j < 8; j++) {
                answers.add(threads.submit(() -> {
                    // Headers are built per task before the barrier, so no two calls share a
                    // table.
                    Hashtable<String, String> headers = new Hashtable<>(Map.of("req_type", "on_complete"));
                    together.await();
                    return FTS.sendWCPRequest("fts-" + remote.getCluster(), remote, data, headers);
                }));
            }
        }
        for (Future<FTResponse> answer : answers) {
            // All 800 answers must be 200, so no caller racing to first use a cluster's pool may
            // fail.
            assertEquals(200, answer.get().getResponseCode());
        }
        threads.shutdown();
    }

    @Test
    void putAllLabelsEachRequestWithTheSizeItAsks() throws Exception {
        Map started = run("ftsloadtest operation=putall");
        // Each key of the answer names a DC and the file size its request asks for, with the
        // request id as value.
        assertEquals(12, started.size());
        assertTrue(started.keySet().contains("PUT to ALL DCs. dcName=in1 fileSize=2 Request id : "), started.toString());
        assertTrue(started.keySet().contains("PUT to ALL DCs. dcName=cn3 fileSize=13 Request id : "), started.toString());
        // Waiting for every request keeps them from running on into later tests.
        for (Object reqId : started.values()) {
            done((String) reqId);
        }
    }
}
