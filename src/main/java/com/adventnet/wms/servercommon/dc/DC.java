/*
 * Holds the server's identity and settings in one static Properties that initialize replaces.
 * Every getter reads one key from it, so initialize must run first. initialize also reads each
 * .properties file in conf/configurations and registers it with Configurations under its file
 * name. The cluster lookups parse comma-separated IP lists into positional lists or maps.
 */
package com.adventnet.wms.servercommon.dc;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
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
        // Only the configurations folder is resolved against serverHome; ServerUtil.loadConf finds
        // server.properties on its own.
        serverProperties = ServerUtil.loadConf("server.properties");
        // list returns null when the folder is missing or unreadable, and the loop below then
        // treats it as having no labels.
        String[] labels = new File(serverHome, "conf" + File.separator + "configurations").list((dir, name) -> name.endsWith(".properties"));
        for (String label : labels == null ? new String[0] : labels) {
            Hashtable<String, String> confMap = new Hashtable<>();
            // Each label gets its own map, with the file's keys and values cast to String.
            ServerUtil.loadConf("configurations" + File.separator + label).forEach((key, value) -> confMap.put((String) key, (String) value));
            // The label is the file name without its extension: chat.properties registers as chat.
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

    /**
     * The id of the DC that this one is paired with for disaster recovery.
     */
    public static String getDrDCId() {
        return serverProperties.getProperty("drdcid");
    }

    /**
     * The host of the inter-DC gateway, which relays file transfers to the servers of other DCs.
     */
    public static String getIDBUrl() {
        return serverProperties.getProperty("idb.host");
    }

    /**
     * The ALS cluster that this server sends its service callback events to, or null.
     */
    public static String getALSCluster() {
        return serverProperties.getProperty("scn.als.cluster");
    }

    /**
     * Whether this server is an ALS server of service callbacks (scn.als).
     */
    public static boolean isALS() {
        // parseBoolean gives false for an unset key and true only for "true", in any case.
        return Boolean.parseBoolean(serverProperties.getProperty("scn.als"));
    }

    /**
     * Whether this server runs outside the grid's own DCs (external), without their Redis.
     */
    public static boolean isExternal() {
        return Boolean.parseBoolean(serverProperties.getProperty("external"));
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
     * The IP on which this server takes WCP traffic.
     */
    public static String getIp() {
        // Falls back to the loopback address when ip is unset.
        return serverProperties.getProperty("ip", "127.0.0.1");
    }

    /**
     * The port on which every server of the family takes WCP traffic, or -1 where none is set.
     */
    public static int getWCPPort() {
        // The value is trimmed before parsing; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(serverProperties.getProperty("wcp.port", "-1").trim());
    }

    /**
     * The IPs of the named cluster by position (cluster.NAME.ips, comma-separated, in position
     * order), under the cluster's name; an unknown cluster is absent.
     */
    public static Hashtable<String, Hashtable<Integer, String>> getIpsOfAClusterWithPosition(String clusterName) {
        Hashtable<String, Hashtable<Integer, String>> result = new Hashtable<>();
        List<String> ips = getIpsOfACluster(clusterName);
        if (!ips.isEmpty()) {
            Hashtable<Integer, String> byPosition = new Hashtable<>();
            for (int i = 0; i < ips.size(); i++) {
                byPosition.put(i, ips.get(i));
            }
            result.put(clusterName, byPosition);
        }
        return result;
    }

    /**
     * The IPs of the named cluster in position order; none for null or an unknown cluster.
     */
    public static List<String> getIpsOfACluster(String clusterName) {
        List<String> ips = new ArrayList<>();
        String list = clusterName == null ? null : serverProperties.getProperty("cluster." + clusterName + ".ips");
        // Each entry is trimmed, so spaces after commas are dropped, and the list keeps the
        // property's order.
        for (String ip : list == null ? new String[0] : list.split(",")) {
            ips.add(ip.trim());
        }
        return ips;
    }

    /**
     * The token with which this server reaches the WDP servers of a bundle (wdp.BUNDLE.token).
     */
    public static String getWDPAccessToken(String bundleName) {
        return serverProperties.getProperty("wdp." + bundleName + ".token");
    }

    /**
     * host:port of the grid controller, which takes QOS alerts.
     */
    public static String getGridHost() {
        return serverProperties.getProperty("grid.host");
    }
}
