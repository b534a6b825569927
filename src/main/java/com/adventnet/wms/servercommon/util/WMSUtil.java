/*
 * Formats epoch times, durations and byte counts as text; of these, only getTime depends on the
 * local time zone.
 */
package com.adventnet.wms.servercommon.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WMSUtil {

    /**
     * Texts for people: times, durations and sizes.
     */
    public static class HumanReadable {

        public static String getTime(long epochMillis) {
            // A new formatter is made per call, since SimpleDateFormat is not safe to share
            // between threads; the time is shown in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
        }

        /**
         * For example 93784000 ms gives "1d 2h 3m 4s".
         */
        public static String getDuration(long millis) {
            long seconds = millis / 1000;
            StringBuilder text = new StringBuilder();
            if (seconds >= 86400) {
                text.append(seconds / 86400).append("d ");
            }
            // Once a larger unit is reached, the smaller parts are always shown: 3600000 ms gives
            // "1h 0m 0s".
            if (seconds >= 3600) {
                text.append(seconds / 3600 % 24).append("h ");
            }
            if (seconds >= 60) {
                text.append(seconds / 60 % 60).append("m ");
            }
            return text.append(seconds % 60).append("s").toString();
        }

        /**
         * For example 1536 gives "1.5 KB".
         */
        public static String getMemSize(long bytes) {
            String[] units = {"B", "KB", "MB", "GB", "TB"};
            double size = bytes;
            int unit = 0;
            // Stops at TB: 2^50 bytes is 1024 TB and gives "1024.0 TB".
            while (size >= 1024 && unit < units.length - 1) {
                size /= 1024;
                unit++;
            }
            // Below 1024 the plain count is kept, so 1023 gives "1023 B".
            return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, units[unit]);
        }
    }
}
