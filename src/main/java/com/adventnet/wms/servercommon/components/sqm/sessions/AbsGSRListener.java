/*
 * Base WCP servlet that branches on the type request parameter. get_all_sids returns the
 * subclass's session ids serialized with HttpDataWraper. request_missing_sids deserializes a list
 * of ids from the request data and passes it to the subclass's reSyncSessions. Any failure is
 * logged and a reply is still sent.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbsGSRListener implements WCPServlet
{
	private static final Logger LOGGER = Logger.getLogger(AbsGSRListener.class.getName());

	/**
	 * no args needed
	 **/
	public static final String GET_ALL_SIDS = "get_all_sids";

	/**
	 * arraylist of sessionIds serialized with HttpDataWraper as request data
	 */
	public static final String REQUEST_MISSING_SIDS = "request_missing_sids";

	@Override public void wcpService(WCPRequest req, WCPResponse res) throws Exception
	{
		try
		{
			// A missing type parameter makes this switch throw a NullPointerException, which the
			// catch logs. An unknown type matches no case, so the reply goes out with no data.
			switch (req.getParam("type"))
			{
				case GET_ALL_SIDS:
					res.setResponseData(HttpDataWraper.getString(getAllSessionIds()));
					break;

				case REQUEST_MISSING_SIDS:
					ArrayList<String> sessions = (ArrayList<String>) HttpDataWraper.getObject(req.getData());
					reSyncSessions(sessions);
					break;
			}
		} catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "PS --> Error in AbsGSRecSidListener", e);
		} finally
		{
			// This runs in finally, so a reply is sent even when deserializing or a subclass call
			// throws.
			res.sendResponse();
		}
	}

	public abstract ArrayList<String> getAllSessionIds();

	public abstract void reSyncSessions(ArrayList<String> sessions);
}
