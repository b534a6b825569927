package com.adventnet.wms.servercommon.components.sqm.activitymonitor;

/**
 * What the daily-status callback stored for a DC.
 */
public class ActivityMonitorReportAccess {

    public static String response(String dc) {
        return ActivityMonitorReport.DailyStatus.RESPONSES.get(dc);
    }
}
