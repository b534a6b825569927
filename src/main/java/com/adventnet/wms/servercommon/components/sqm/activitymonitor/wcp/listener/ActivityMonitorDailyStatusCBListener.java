/*
 * Handles the reply to a daily-status WCP request. On success it stores the reply body in
 * ActivityMonitorReport.DailyStatus, keyed by the request's dc parameter. Both success and error
 * call responseCountDown, so every finished request is counted whichever way it ends.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.listener;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorReport;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.util.logging.Logger;

public class ActivityMonitorDailyStatusCBListener implements WCPResponseCBListener
{


	private static final Logger LOGGER = Logger.getLogger(ActivityMonitorDailyStatusCBListener.class.getName());

	public void onResponse(WCPRequest req, WCPResponse res) {

		String dc = req.getParam("dc");
		String responseData = res.getResponseData();
		ActivityMonitorReport.DailyStatus.addDailyStatusResponseData(dc, responseData);
		// The data is stored before the count-down, so this reply is recorded before the count
		// changes.
		ActivityMonitorReport.DailyStatus.responseCountDown();
		LOGGER.info("ACT_MONITOR --> [dc : "+dc+"][responseData : "+ responseData + "]");

	}

	public void onError(WCPRequest req, WCPResponse res) {

		String dc = req.getParam("dc");
		// A failed request is still counted down, but no response data is stored for its dc.
		ActivityMonitorReport.DailyStatus.responseCountDown();

		LOGGER.info("ACT_MONITOR_ERROR --> [dc : "+dc+"][ERROR_OCCURRED][ErrorCode : "+res.getResponseCode()+"][ErrorStr : "+res.getResponseStr()+"]");

	}

}
