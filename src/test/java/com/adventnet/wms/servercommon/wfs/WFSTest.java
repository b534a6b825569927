/*
 * Writes files through WFS and stores their descriptors with FSDB, then reads them back, lists
 * versions and pages, and deletes through the attic and the cleanup manager. It also pushes file
 * stats through StatsCollector into Influx. Every descriptor uses RUN as its second key and as the
 * prefix of its DFS path, so exact-list assertions and the attic scan only see rows made by this
 * run. TestHome.start runs once for the class and returns the home folder that dfsFile resolves
 * stored files against.
 */
package com.adventnet.wms.servercommon.wfs;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.components.fs.FSDB;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsCollector;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.datastax.driver.core.utils.UUIDs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File storage as a caller uses it: bytes through WFS into the DFS stand-in under the test home,
 * descriptors through FSDB into the WFS keyspace of the Cassandra that the test command starts.
 */
class WFSTest {

    /**
     * It is distinct for each JVM start, which keeps rows from earlier runs out of this run's
     * listings.
     */
    static final String RUN = "r" + System.currentTimeMillis();
    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = TestHome.start();
    }

    /**
     * Writes the text as the file PATH of folder FOLDER and stores its descriptor.
     */
    static WFD store(String storage, String folder, String path, String text, boolean encrypt) throws Exception {
        // Scope "s1" and service name "files" must match the folders that dfsFile builds, or the
        // on-disk checks look in the wrong place. The fixed last-modified time is checked after
        // lookup.
        WFD wfd = new WFD(storage, RUN).setFolderName(folder).setSourcePath(path).setDFSFilePath(RUN + "/" + folder + "/" + path).setScopeID("s1").setEncrypt(encrypt).setLastModifiedTime(1700000000000L);
        wfd.setDFSServiceName("files");
        // The descriptor that WFS.write returns is the one stored and returned. Callers take its
        // tuuid and its resourceID property from it.
        return FSDB.WFSFileMapping.put(WFS.write(wfd, new ByteArrayInputStream(text.getBytes())));
    }

    static String text(WFD wfd) throws Exception {
        try (InputStream in = WFS.read(wfd)) {
            return new String(in.readAllBytes());
        }
    }

    static File dfsFile(WFD wfd) {
        return new File(home, "data/dfs/grid1/s1/files/" + wfd.getDfsFilePath() + "." + wfd.getAddlProp("resourceID"));
    }

    static List<String> paths(Hashtable<String, Object> page) {
        List<String> paths = new ArrayList<>();
        // The "data" entry of a page holds the WFD list; the cast is unchecked.
        for (WFD wfd : (List<WFD>) page.get("data")) {
            paths.add(wfd.getFolderName() + "/" + wfd.getSourcePath());
        }
        return paths;
    }

    @Test
    void filesAreStoredAndReadBackOneEncrypted() throws Exception {
        WFD plain = store("docs", "f1", "a.txt", "plain bytes", false);
        WFD secret = store("docs", "f1", "b.txt", "secret bytes", true);
        // A null version asks for the latest one.
        WFD got = FSDB.WFSFileMapping.get("docs", RUN, "f1", "a.txt", null);
        assertEquals(plain.toString(), got.toString());
        assertEquals(1700000000000L, got.getLastModifiedTime());
        long created = System.currentTimeMillis();
        // A WFD with no explicit last-modified time reports the time inside its tuuid.
        // UUIDs.startOf(created) is the time UUID for that millisecond, so the result equals
        // created.
        assertEquals(created, new WFD("docs", RUN).setTuuid(UUIDs.startOf(created).toString()).getLastModifiedTime());
        assertEquals("plain bytes", text(got));
        got = FSDB.WFSFileMapping.get("docs", RUN, "f1", "b.txt", secret.getTuuid());
        assertTrue(got.isEncrypt());
        assertEquals("secret bytes", text(got));
        assertEquals("plain bytes", Files.readString(dfsFile(plain).toPath()));
        // ISO-8859-1 maps every byte to one character, so arbitrary encrypted bytes decode without
        // loss before the search for the plain word.
        assertFalse(new String(Files.readAllBytes(dfsFile(secret).toPath()), "ISO-8859-1").contains("secret"));
        // A version string that is not a UUID throws rather than giving null.
        assertThrows(IllegalArgumentException.class, () -> FSDB.WFSFileMapping.get("docs", RUN, "f1", "a.txt", "not-a-uuid"));
        assertNull(FSDB.WFSFileMapping.get("docs", RUN, "f1", "none.txt", null));
    }

    @Test
    void versionsAndListingsGiveWhatWasStored() throws Exception {
        WFD first = store("docs", "v", "same.txt", "one", false);
        // Storing the same folder and path again makes a second version, and a null-version lookup
        // then returns it.
        WFD second = store("docs", "v", "same.txt", "two", false);
        assertEquals("two", text(FSDB.WFSFileMapping.get("docs", RUN, "v", "same.txt", null)));
        assertEquals("one", text(FSDB.WFSFileMapping.get("docs", RUN, "v", "same.txt", first.getTuuid())));
        List<WFD> versions = (List<WFD>) WFS.list(new WFD("docs", RUN).setFolderName("v").setSourcePath("same.txt"), 10).get("data");
        // Versions are listed newest first.
        assertEquals(List.of(second.getTuuid(), first.getTuuid()), List.of(versions.get(0).getTuuid(), versions.get(1).getTuuid()));

        for (String path : new String[]{"p1", "p2", "p3"}) {
            store("paged", "pg", path, path, false);
        }
        // With a page size of 2 the newest two come first (p3, p2). The "next" entry is a WFD that
        // continues the listing, which yields p1.
        Hashtable<String, Object> page = WFS.list(new WFD("paged", RUN).setFolderName("pg"), 2);
        assertEquals(List.of("pg/p3", "pg/p2"), paths(page));
        assertEquals(List.of("pg/p1"), paths(WFS.list((WFD) page.get("next"), 2)));

        for (String folder : new String[]{"ab", "ac", "b"}) {
            store("prefix", folder, "x", folder, false);
        }
        // Prefix "a" matches folders ab and ac but not b, and the results come newest first.
        assertEquals(List.of("ac/x", "ab/x"), paths(WFS.listPrefix(new WFD("prefix", RUN).setFolderName("a"), 10)));
    }

    static boolean atticHoldsNoneOfThisRun() throws Exception {
        // Reads up to 100 attic rows of storage docs, folder trash, up to the current time, and
        // checks that no row's data mentions RUN.
        return WFSAtticCF.getData("docs", "trash", null, UUIDs.endOf(System.currentTimeMillis()), null, null, 100).stream().noneMatch(row -> row.get("data").contains(RUN));
    }

    @Test
    void deletedFileWaitsInTheAtticUntilTheCleanupRemovesIt() throws Exception {
        WFD now = store("docs", "f1", "gone.txt", "gone", false);
        // Deleting a given version removes its DFS file at once. A second delete of the same
        // version reports false.
        assertTrue(FSDB.WFSFileMapping.delete("docs", RUN, "f1", "gone.txt", now.getTuuid()));
        assertFalse(dfsFile(now).exists());
        assertFalse(FSDB.WFSFileMapping.delete("docs", RUN, "f1", "gone.txt", now.getTuuid()));

        WFD kept = store("docs", "trash", "later.txt", "later", false);
        // With a null version the descriptor disappears, but the DFS file stays until the cleanup
        // manager runs.
        assertTrue(FSDB.WFSFileMapping.delete("docs", RUN, "trash", "later.txt", null));
        assertNull(FSDB.WFSFileMapping.get("docs", RUN, "trash", "later.txt", null));
        assertTrue(dfsFile(kept).exists());
        Thread.sleep(1100);
        WFSCleanupManager.initialize();
        // Polls for up to 40 × 250 ms = 10 s for the cleanup to remove the file, and then again
        // for the attic rows.
        for (int i = 0; i < 40 && dfsFile(kept).exists(); i++) {
            Thread.sleep(250);
        }
        assertFalse(dfsFile(kept).exists());
        for (int i = 0; i < 40 && !atticHoldsNoneOfThisRun(); i++) {
            Thread.sleep(250);
        }
        assertTrue(atticHoldsNoneOfThisRun());
    }

    @Test
    void atticRowsAreListedOnceAndStayVisibleAfterARangeDelete() throws Exception {
        for (String path : new String[]{"a", "b"}) {
            // Attic rows are inserted directly, under a storage name made unique with RUN.
            WFSAtticCF.insert(new WFD("attic" + RUN, RUN).setFolderName("f").setSourcePath(path));
        }
        assertEquals(2, WFSAtticCF.getData("attic" + RUN, "f", null, UUIDs.endOf(System.currentTimeMillis()), null, null, 100).size());
        // With a limit of 1 only one of the two rows comes back. UUIDs.startOf(0) starts the range
        // at the epoch.
        assertEquals(1, WFSAtticCF.getData("attic" + RUN, "f", UUIDs.startOf(0), UUIDs.endOf(System.currentTimeMillis()), null, null, 1).size());
        String date = WFSUtil.getDateFormat(System.currentTimeMillis());
        // Deletes today's rows for the folder. The row inserted afterwards must still be listed,
        // and the two earlier ones must be gone.
        WFSAtticCF.delete("attic" + RUN, "f", date, null, null, null);
        WFSAtticCF.insert(new WFD("attic" + RUN, RUN).setFolderName("f").setSourcePath("c"));
        assertEquals(1, WFSAtticCF.getData("attic" + RUN, "f", null, UUIDs.endOf(System.currentTimeMillis()), null, null, 100).size());
    }

    @Test
    void fileStatsReachInflux() throws Exception {
        // Reading the file back is what records the READ operation queried from file_throughput.
        text(store("docs", "stats", "s.txt", "counted", false));
        // Floors the current time to its minute and adds two minutes. For example, 125000 ms
        // becomes 120000 + 120000 = 240000.
        long minute = System.currentTimeMillis() / 60000 * 60000 + 120000;
        StatsCollector.collect(minute);
        String db = StatsDB.getInfluxPrefix() + "qos_fs";
        for (int i = 0; i < 60; i++) {
            // Retries for up to 60 × 250 ms = 15 s. It succeeds once both queries for that exact
            // ms timestamp return a result.
            ArrayList<StatementResult> total = StatsDB.doFetchAsStatement("qos", db, "select \"count\" from fs_total_data where time = " + minute + "ms");
            ArrayList<StatementResult> throughput = StatsDB.doFetchAsStatement("qos", db, "select size from file_throughput where opr = 'READ' and time = " + minute + "ms");
            if (total != null && throughput != null) {
                return;
            }
            Thread.sleep(250);
        }
        fail("No fs rows");
    }
}
