/*
 * Answers a WCP request for activity-monitor stats. It reads the start_time, end_time and
 * detailed_summary parameters and passes them with DC.getCluster() to
 * ActivityMonitorReport.DailyStatus.fetchActivityMonitorFromInflux. The returned string is sent
 * back as the response data.
 */
package com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.servlet;

import com.adventnet.wms.servercommon.components.sqm.activitymonitor.ActivityMonitorReport;
import com.adventnet.wms.servercommon.dc.DC;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityMonitorServlet implements WCPServlet
{

	private static final Logger LOGGER = Logger.getLogger(ActivityMonitorServlet.class.getName());



	@Override public void wcpService(WCPRequest req, WCPResponse res) throws Exception {


		String startTime = req.getParam("start_time");
		String endTime = req.getParam("end_time");
		String detailedSummaryStr = req.getParam("detailed_summary");
		// Defaults to true when the parameter is absent. When it is present, anything other than a
		// case-insensitive "true" gives false, so "yes" gives false.
		boolean isDetailedSummary = true;
		if(detailedSummaryStr != null) {
			isDetailedSummary = Boolean.parseBoolean(detailedSummaryStr);
		}
		try
		{
			String response = ActivityMonitorReport.DailyStatus.fetchActivityMonitorFromInflux(DC.getCluster(), startTime, endTime, isDetailedSummary);
			res.setResponseData(response);
			LOGGER.info("PS --> ["+DC.getDCId()+"]["+DC.getCluster()+"][ActivityStats : "+response+"]");
		}catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "PS --> Error in ActivityMonitorServlet",e);
		}
		// This is outside the try, so a reply is always sent; if the fetch throws, no response
		// data is set before it.
		res.sendResponse();
	}
}
