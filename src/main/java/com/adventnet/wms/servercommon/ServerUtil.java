package com.adventnet.wms.servercommon;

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
}
