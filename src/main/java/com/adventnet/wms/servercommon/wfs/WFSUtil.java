/*
 * Converts epoch milliseconds into the WFS tables' yyyyMMdd day bucket and into time UUIDs, and
 * turns a time UUID back into milliseconds, using the DataStax driver's UUIDs helpers.
 */
package com.adventnet.wms.servercommon.wfs;

import com.datastax.driver.core.utils.UUIDs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Dates and time UUIDs of the WFS tables.
 */
class WFSUtil {

    /**
     * The attic's date bucket, yyyyMMdd, which sorts in time order.
     */
    static String getDateFormat(long epochMs) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(epochMs));
    }

    /**
     * The highest time UUID of the millisecond, as the attic stamps its rows.
     */
    static UUID getTimeUUID(long epochMs) {
        return UUIDs.endOf(epochMs);
    }

    static long getTimeFromUUID(UUID uuid) {
        // Reverses getTimeUUID to the millisecond: every time UUID of one millisecond gives the
        // same value.
        return UUIDs.unixTimestamp(uuid);
    }
}
