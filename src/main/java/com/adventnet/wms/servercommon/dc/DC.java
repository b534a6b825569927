package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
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
        serverProperties = ServerUtil.loadConf("server.properties");
        String[] labels = new File(serverHome, "conf" + File.separator + "configurations").list((dir, name) -> name.endsWith(".properties"));
        for (String label : labels == null ? new String[0] : labels) {
            Hashtable<String, String> confMap = new Hashtable<>();
            ServerUtil.loadConf("configurations" + File.separator + label).forEach((key, value) -> confMap.put((String) key, (String) value));
            Configurations.setServerConfMap(label.replaceFirst("\\.properties$", ""), confMap);
        }
        LOGGER.info("DC loaded: cluster=" + getCluster() + " servertype=" + getServertype() + " dc=" + getDCId());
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
