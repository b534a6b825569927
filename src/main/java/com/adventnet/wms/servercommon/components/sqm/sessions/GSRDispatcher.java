/*
 * Moves GSR work onto a WMSThreadPoolExecutor backed by a BufferedQueue. recordUsage and sendData
 * wrap each request in a Serializable SQMDataDispatcher. SQMDispatchHandler later unpacks it and
 * calls GSRTimeOutListener.recordSession or sendDataToSQM according to the process type. init must
 * run first; until then both entry points drop their calls without any log.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class GSRDispatcher extends Thread
{
	public static final String GSR_DISPATCHER = "GSR_DISPATCHER";

	private static final int RECORD_SESSION = 1;
	private static final int SEND_GRP_SESSION_DATA = 2;

	private static WMSThreadPoolExecutor tpe;
	/**
	 * Set by init only after tpe is built, so the checks in recordUsage and sendData never reach a
	 * null tpe.
	 */
	private static boolean isInitialized = false;

	static void init()
	{
		BufferedQueue bq = new BufferedQueue(ServerUtil.dataHome + "sqm", "gsr", 1000, false, "SQM", "GSR");

		// The pool is named GSR_DISPATCHER and is built with 3, 10 and 5 seconds. Every item taken
		// from bq goes to SQMDispatchHandler.handle.
		tpe = new WMSThreadPoolExecutor(GSR_DISPATCHER, 3, 10, 5L, TimeUnit.SECONDS, bq, new SQMDispatchHandler());
		isInitialized = true;
	}

	static void recordUsage(Hashtable<String, String> sessionData)
	{
		if (isInitialized)
		{
			tpe.execute(new SQMDataDispatcher(RECORD_SESSION, sessionData));
		}
	}

	static void sendData()
	{
		if (isInitialized)
		{
			// SEND_GRP_SESSION_DATA carries no payload, so the data map is null.
			tpe.execute(new SQMDataDispatcher(SEND_GRP_SESSION_DATA, null));
		}
	}

	static class SQMDataDispatcher implements Serializable
	{
		private final int processType;
		private final Hashtable<String, String> dataMap;

		SQMDataDispatcher(int processType, Hashtable<String, String> dataMap)
		{
			this.processType = processType;
			this.dataMap = dataMap;
		}
	}

	static class SQMDispatchHandler implements WmsTask
	{
		@Override public void handle(Object obj)
		{
			SQMDataDispatcher dispatcher = (SQMDataDispatcher) obj;
			// Process types other than the two constants match no case and are ignored.
			switch (dispatcher.processType)
			{
				case RECORD_SESSION:
					GSRTimeOutListener.recordSession(dispatcher.dataMap);
					break;
				case SEND_GRP_SESSION_DATA:
					GSRTimeOutListener.sendDataToSQM();
					break;
			}
		}
	}

}
