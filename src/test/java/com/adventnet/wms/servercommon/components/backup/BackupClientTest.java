/*
 * Sends a local file to the backup server in a WCP request, restores it with BackupClient and
 * compares its contents. It then checks that a notified path reaches the server's notified.log and
 * stays in the pending backup list. Both tests put their files under the RUN name, and both need
 * TestHome.start() first.
 */
package com.adventnet.wms.servercommon.components.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.components.fs.FSConstants;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The backup client against the backup server stand-in that TestHome starts on 127.0.0.5.
 */
class BackupClientTest {

    /**
     * A millisecond stamp that keeps the file names of this run unique.
     */
    static final String RUN = "r" + System.currentTimeMillis();
    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = TestHome.start();
        assertTrue(BackupClient.isInitialized());
    }

    static Map sendBackupFile(String localPath, String remotePath) throws Exception {
        // Registers the test-backup pool on every call, before the request below uses it by that
        // name.
        new WCPConnPoolConfig("test-backup", "wmsserver", "wmsserver", "wms-local").create();
        WCPRequest request = new WCPRequest(FSConstants.BKP_SENDBACKUP_SERVLET_NAME);
        request.addHeader("bkpip", "127.0.0.5");
        request.addHeader("cluster", "bkp");
        request.addHeader("localfilepath", localPath);
        request.addHeader("remotefilepath", remotePath);
        CompletableFuture<String> answer = new CompletableFuture<>();
        // Both callbacks complete the future, so the 30 s wait below ends on an error answer as
        // well as on success.
        WCPDispatcher.sendRequest("test-backup", request, new WCPResponseCBListener() {
            public void onResponse(WCPRequest req, WCPResponse res) {
                answer.complete(res.getResponseData());
            }

            public void onError(WCPRequest req, WCPResponse res) {
                answer.complete("error " + res.getResponseCode());
            }
        });
        // The response body is decoded into a map that holds code and, for a file that was sent,
        // ftstatuscode.
        return (Map) HttpDataWraper.getObject(answer.get(30, TimeUnit.SECONDS));
    }

    @Test
    void filesAreBackedUpAndRestored() throws Exception {
        Path local = Path.of(ServerUtil.dataHome, "bkp", RUN, "chat.log");
        Files.createDirectories(local.getParent());
        Files.writeString(local, "backed up " + RUN);
        Map sent = sendBackupFile(local.toString(), RUN + "/chat.log");
        assertEquals("200", sent.get("code"), sent.toString());
        assertEquals("200", sent.get("ftstatuscode"));

        Path restored = Path.of(ServerUtil.dataHome, "restored", RUN, "chat.log");
        assertTrue(BackupClient.restoreFileFromBackup("e1", RUN + "/chat.log", restored.toString()));
        assertEquals("backed up " + RUN, Files.readString(restored));
        // A remote path that was never sent makes restore return false.
        assertFalse(BackupClient.restoreFileFromBackup("e1", RUN + "/nosuch.log", restored.toString() + ".none"));

        // A local path that does not exist is answered with code 500 and the status file not
        // exists.
        Map missing = sendBackupFile(local + ".none", RUN + "/none.log");
        assertEquals(Map.of("code", "500", "status", "file not exists"), missing);
    }

    @Test
    void notifiedFilesReachTheServerAndStayPending() throws Exception {
        BackupClient.notifyBackup("/data/" + RUN + "/a.log");
        File notified = new File(home, "backupserver/notified.log");
        // Waits at most 20 times at 250 ms, about 5 s, for the server to record the path; the
        // assertions below fail if it never does.
        for (int i = 0; i < 20 && !(notified.exists() && Files.readString(notified.toPath()).contains(RUN)); i++) {
            Thread.sleep(250);
        }
        assertTrue(Files.readString(notified.toPath()).contains("/data/" + RUN + "/a.log"));
        // The path stays pending: it is still among the first 1000 entries of the backup list
        // after the server has received it.
        assertTrue(BackupClient.getBackupList(1000).containsKey("/data/" + RUN + "/a.log"));
    }
}
