/*
 * Runs the Stratus client against the local object store under the test home, in the OAuth mode of
 * the shipped stratus.properties. Every object key starts with RUN, so separate runs never see
 * each other's objects. Descriptors come from wfd for a file path and folder for a folder.
 * Together the tests cover writing, reading, listing, deleting and expiry, plus close and
 * reinitialize and the operation counts written to InfluxDB.
 */
package com.adventnet.wms.servercommon.stratus;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.components.fs.File;
import com.adventnet.wms.servercommon.stats.influx.StatementResult;
import com.adventnet.wms.servercommon.stats.influx.StatsCollector;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.WFD;
import com.zoho.stratus.sdk.rest.model.ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Stratus client as a caller uses it, in the OAuth mode of the shipped stratus.properties,
 * over the local object store stand-in under the test home.
 */
class StratusTest {

    static final String RUN = "r" + System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        // Drops earlier CONF_INIT rows, so the one found at the end of the run can only come from
        // this run's initialize.
        if (StatsDB.isDBPresent("qos", StatsDB.getInfluxPrefix() + "qos_stratus")) {
            StatsDB.doSubmit("qos", StatsDB.getInfluxPrefix() + "qos_stratus", "drop series from stratus_operations where opr = 'CONF_INIT'");
        }
        assertTrue(Stratus.initialize());
    }

    static WFD wfd(String path) {
        return new WFD("st", "e1").setBucketName("bucket").setStratusFilePath(RUN + "/" + path);
    }

    static WFD folder(String path) {
        return new WFD("st", "e1").setBucketName("bucket").setFolderName(RUN + "/" + path);
    }

    @Test
    void objectsGoInComeBackAndAreDeleted() throws Exception {
        java.io.File source = Files.createTempFile("stratus", ".txt").toFile();
        Files.writeString(source.toPath(), "file bytes");
        Stratus.putObject(wfd("a/one.txt"), new File(source.getPath()));
        Stratus.putObjectStream(wfd("a/two.txt"), new ByteArrayInputStream("stream bytes".getBytes()));

        // TestHome.start is called again here only for the home directory it returns.
        java.io.File copy = new java.io.File(TestHome.start(), "data/copies/" + RUN + "/one.txt");
        Stratus.loadObject(wfd("a/one.txt"), copy.getPath());
        assertEquals("file bytes", Files.readString(copy.toPath()));
        try (InputStream in = Stratus.getObjectStream(wfd("a/two.txt"))) {
            assertEquals("stream bytes", new String(in.readAllBytes()));
        }
        assertTrue(Stratus.isFileExists(wfd("a/one.txt")));
        assertTrue(Stratus.isFolderExist(folder("a")));
        List<String> keys = new ArrayList<>();
        for (ObjectSummary summary : Stratus.getFileList(folder("a"))) {
            keys.add(summary.getKey());
        }
        // Listing returns full keys under the folder, RUN prefix included, in this order.
        assertEquals(List.of(RUN + "/a/one.txt", RUN + "/a/two.txt"), keys);

        assertTrue(Stratus.deleteObject(wfd("a/one.txt")));
        assertFalse(Stratus.isFileExists(wfd("a/one.txt")));
        // Deletes everything under the RUN/a prefix, after which the folder no longer exists and
        // reading two.txt throws.
        assertTrue(Stratus.deleteObjects(wfd("a"), RUN + "/a"));
        assertFalse(Stratus.isFolderExist(folder("a")));
        assertThrows(Exception.class, () -> Stratus.getObjectStream(wfd("a/two.txt")));
    }

    @Test
    void anObjectPastItsTimeToLiveIsGone() throws Exception {
        // The descriptor's string form is parsed into its fields, a ttl of 3000 ms is added, and a
        // new WFD is built from the result.
        Hashtable<String, String> data = (Hashtable<String, String>) HttpDataWraper.getObject(wfd("short.txt").toString());
        data.put("ttl", "3000");
        WFD shortLived = new WFD(HttpDataWraper.getString(data));
        Stratus.putObjectStream(shortLived, new ByteArrayInputStream("brief".getBytes()));
        assertTrue(Stratus.isFileExists(shortLived));
        // Polls up to 40 times at 250 ms, about ten seconds, which is well past the 3 second ttl.
        for (int i = 0; i < 40 && Stratus.isFileExists(shortLived); i++) {
            Thread.sleep(250);
        }
        assertFalse(Stratus.isFileExists(shortLived));
    }

    @Test
    void aDescriptorWithoutBucketIsRefused() {
        // The descriptor has a file path but no bucket name.
        Exception e = assertThrows(Exception.class, () -> Stratus.getObjectStream(new WFD("st", "e1").setStratusFilePath("x")));
        assertTrue(e.getMessage().startsWith("STRATUS--> Insufficent data"));
    }

    @Test
    void clientWorksAfterCloseAndReinitialize() throws Exception {
        // Calls between close and reinitialize must fail, and calls after reinitialize must work
        // again.
        Stratus.close();
        assertThrows(Exception.class, () -> Stratus.isFileExists(wfd("none")));
        Stratus.reinitialize();
        Stratus.putObjectStream(wfd("again.txt"), new ByteArrayInputStream("again".getBytes()));
        assertTrue(Stratus.isFileExists(wfd("again.txt")));
    }

    @Test
    void operationsAndSettingsAreCountedInInflux() throws Exception {
        Stratus.isFileExists(wfd("counted.txt"));
        // The start of the next minute, e.g. 125000 ms gives 180000 ms, so collect flushes the
        // FILE_EXIST count made just above at that time.
        long minute = System.currentTimeMillis() / 60000 * 60000 + 60000;
        StatsCollector.collect(minute);
        String db = StatsDB.getInfluxPrefix() + "qos_stratus";
        for (int i = 0; i < 60; i++) {
            // CONF_INIT is matched at any time, because initialize ran in start, in an earlier
            // minute.
            ArrayList<StatementResult> opr = StatsDB.doFetchAsStatement("qos", db, "select \"count\" from stratus_operations where opr = 'CONF_INIT'");
            ArrayList<StatementResult> overall = StatsDB.doFetchAsStatement("qos", db, "select \"count\" from stratus_overall where opr = 'FILE_EXIST' and time = " + minute + "ms");
            if (opr != null && overall != null) {
                return;
            }
            Thread.sleep(250);
        }
        fail("No stratus rows");
    }
}
