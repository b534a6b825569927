/*
 * Builds the server's home once per JVM. It copies the shipped home into target/test-home,
 * rewrites three configuration files and the DC map by plain text replacement, starts the helper
 * services on their loopback addresses, and then starts WMSServer on that directory. The static
 * home field is both the memo and the guard, so every later start() returns the same directory
 * without starting anything again. awaitAlert and the tests read the files that those services
 * write under that directory.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.backupserver.BackupServer;
import com.adventnet.wms.gridcontroller.QOSAlertReceiver;
import com.adventnet.wms.idbgateway.IDBGateway;
import com.adventnet.wms.iplocation.IPLocationService;
import com.adventnet.wms.sqmserver.SQMServer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts the server once for all tests, on a fresh copy of the shipped home under target/, with
 * the QOS alert receiver writing to logs/qos-alerts.log there, the IP-location stand-in, the SQM
 * stand-in writing to logs/sqm-messages.log, the inter-DC gateway (every DC mapped to this
 * server), the backup server stand-in (its files under backupserver/), and task engines that record what
 * they handle and isolate a sequence id after 300 ms, a WFS attic retention of 1 s for
 * storage docs, folder trash, and the server a source of service callbacks towards an ALS cluster
 * of two servers (ALS_CLUSTER), which the service callback test starts.
 */
public class TestHome {

    /**
     * The ALS cluster of service callbacks: the README's ALS server and a second one.
     */
    public static final String ALS_CLUSTER = "127.0.0.2,127.0.0.9";

    /**
     * Stays null until the first start() has copied the home; it is set only inside the
     * synchronized start().
     */
    private static File home;

    /**
     * Waits until the QOS receiver has taken an alert that contains the text.
     */
    public static void awaitAlert(String text) throws Exception {
        File alerts = new File(start(), "logs/qos-alerts.log");
        // Polls up to 40 times at 250 ms, about 10 s in all, because the file may not exist yet
        // while the first alert is still on its way.
        for (int i = 0; i < 40; i++) {
            if (alerts.exists() && Files.readString(alerts.toPath()).contains(text)) {
                return;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("No alert with " + text);
    }

    /**
     * A fresh copy of the shipped home, without its logs and data.
     */
    public static void copy(Path target) throws Exception {
        Path source = Path.of("home");
        if (Files.exists(target)) {
            try (Stream<Path> paths = Files.walk(target)) {
                // Reverse order deletes children before their parents, e.g. conf/a.xml before
                // conf, so each directory is already empty when its turn comes; a delete that
                // fails is ignored.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path));
                // Directories are always recreated, logs and data among them, so those two exist
                // afterwards but hold no files.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else if (!path.startsWith(source.resolve("logs")) && !path.startsWith(source.resolve("data"))) {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Synchronized so that tests running at the same time copy the home and start the server only
     * once.
     */
    public static synchronized File start() throws Exception {
        if (home == null) {
            Path target = Path.of("target", "test-home");
            copy(target);
            home = target.toFile();
            Path tasks = target.resolve("conf/taskexecutor.xml");
            // String.replace changes nothing when the text is absent, so these edits depend on the
            // exact text of the shipped files; every quoted 10000 in the task file becomes 300.
            Files.writeString(tasks, Files.readString(tasks).replace("executor.LogTask", "executor.RecordingTask").replace("\"10000\"", "\"300\""));
            Path server = target.resolve("conf/server.properties");
            Files.writeString(server, Files.readString(server).replace("cluster.als-local.ips=127.0.0.2", "cluster.als-local.ips=" + ALS_CLUSTER));
            Path inventory = target.resolve("conf/tpinventory.properties");
            // The attic retention for docs_trash drops from 86400000 ms to 1000 ms, and an empty
            // redis.noips.ips entry is appended to the file.
            Files.writeString(inventory, Files.readString(inventory).replace("docs_trash=86400000", "docs_trash=1000") + "\nredis.noips.ips=\n");
            QOSAlertReceiver.start(9191, new File(home, "logs/qos-alerts.log"));
            IPLocationService.start(9292, Path.of("stubs/iplocation-ranges.csv"));
            SQMServer.start("127.0.0.3", 7171, target.resolve("logs/sqm-messages.log"));
            Properties dcs = new Properties();
            dcs.load(new StringReader(Files.readString(target.resolve("conf/idb.properties")).replace("127.0.0.2", "127.0.0.1")));
            IDBGateway.start("127.0.0.4", 7171, dcs);
            BackupServer.start("127.0.0.5", 7171, target.resolve("backupserver").toFile());
            WMSServer.start(home.getPath());
        }
        return home;
    }
}
