package com.adventnet.wms.servercommon.dc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The identity of the running server. The grid controller that hands it out in the real system
 * is stood in for by conf/server.properties under the server home; each
 * conf/configurations/LABEL.properties becomes one label of Configurations. Every getter answers
 * null before initialize.
 */
public class DC {

    private static final Logger LOGGER = Logger.getLogger(DC.class.getName());
    private static Properties serverProperties = new Properties();

    public static void initialize(String serverHome) throws IOException {
        File conf = new File(serverHome, "conf");
        Properties properties = load(new File(conf, "server.properties"));
        serverProperties = properties;
        File[] labels = new File(conf, "configurations").listFiles((dir, name) -> name.endsWith(".properties"));
        if (labels != null) {
            for (File labelFile : labels) {
                Hashtable<String, String> confMap = new Hashtable<>();
                load(labelFile).forEach((key, value) -> confMap.put((String) key, (String) value));
                Configurations.setServerConfMap(labelFile.getName().replaceFirst("\\.properties$", ""), confMap);
            }
        }
        LOGGER.info("DC loaded: cluster=" + getCluster() + " servertype=" + getServertype() + " dc=" + getDCId());
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    public static String getCluster() {
        return serverProperties.getProperty("cluster");
    }

    public static String getServertype() {
        return serverProperties.getProperty("servertype");
    }

    public static String getDCId() {
        return serverProperties.getProperty("dcid");
    }

    public static String getZService() {
        return serverProperties.getProperty("zservice");
    }

    /**
     * A build label, such as "BuildLabel" for the server's own, from blog.KEY.
     */
    public static String getBLogValue(String key) {
        return serverProperties.getProperty("blog." + key);
    }

    /**
     * host:port of the grid controller, which takes QOS alerts.
     */
    public static String getGridHost() {
        return serverProperties.getProperty("grid.host");
    }
}
