/*
 * Holds shared text constants for stats reporting: unblock outcome messages, block list titles and
 * error tags.
 */
package com.adventnet.wms.servercommon.constants;

public class StatsConstants {
    
    public static final String UNBLOCKED_SUCCESS = "UnBlocked Successfully";
    public static final String UNBLOCKED_FAILURE = "UnBlocked Failure";
    
    public static final String STATS_BLOCK_LIST = "Block Stats List";
    public static final String READ_BLOCKED_LIST = "Read Blocked List";
    
    public static final String STATS_ERROR = "stats_error";
    public static final String INFLUX_ERROR = "influx_http_error";
    
}
