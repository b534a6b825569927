/*
 * Keeps the running server's home and data paths in static fields, which WMSServer.start fills
 * before anything else, and reads properties files from the home's conf folder.
 */
package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Paths of the running server, set by WMSServer at start.
 */
public class ServerUtil {

    /**
     * The server home, without a trailing separator.
     */
    public static String serverHome;

    /**
     * The data folder under the home, with a trailing separator.
     */
    public static String dataHome;

    /**
     * A properties file under conf/ of the server home, such as "server.properties".
     */
    public static Properties loadConf(String fileName) throws IOException {
        Properties properties = new Properties();
        // Resolves to <serverHome>/conf/<fileName>, so serverHome must already be set; a missing
        // file throws FileNotFoundException, and the stream is closed either way.
        try (FileInputStream in = new FileInputStream(new File(serverHome, "conf" + File.separator + fileName))) {
            properties.load(in);
        }
        return properties;
    }
}
