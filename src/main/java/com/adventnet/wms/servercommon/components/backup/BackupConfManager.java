/*
 * Loads conf/backup.properties, keeps the restore buffer size and hands server.ip to BackupClient.
 */
package com.adventnet.wms.servercommon.components.backup;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.IOException;
import java.util.Properties;

/**
 * The backup client's settings, conf/backup.properties: server.ip (the backup server) and
 * transmaxbuffsize (the copy buffer of a restore, in bytes).
 */
public class BackupConfManager {

    private static int transMaxBuffSize = 65536;

    public static void initialize() throws IOException {
        Properties properties = ServerUtil.loadConf("backup.properties");
        // Defaults to 65536 when absent. A non-numeric value throws NumberFormatException, and a
        // missing file throws IOException before anything is set.
        transMaxBuffSize = Integer.parseInt(properties.getProperty("transmaxbuffsize", "65536"));
        BackupClient.setBkpServerIP(properties.getProperty("server.ip"));
    }

    public static int getTransMaxBuffSize() {
        return transMaxBuffSize;
    }
}
