// Stand-in for the outside WCP library's helpers (no registry serves it).
package com.zoho.wms.wcp.common.wcputil;

public class WCPUtil {

    /**
     * The value as an int, or the default when it is null or not a number.
     */
    public static int parseInt(Object value, int defaultValue) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Whether the text is an IPv4 address in dotted form.
     */
    public static boolean isValidIPAddress(String host) {
        return host != null && host.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
