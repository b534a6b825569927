/*
 * The static block tries to create the gsr_sqm WCP connection pool as soon as the class loads.
 * initV1, which init and initV2 both reach, maps the listener servlet, starts GSRDispatcher and
 * sets initialized. Each record call then takes one of three paths. It counts a gsr_uninit stat
 * before initialization, or forwards to GlobalSessionRecorderV2 when that is enabled. Otherwise it
 * builds a Hashtable of event fields and queues it through GSRDispatcher.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.sqm.sessions.gsr.AbsGSRUpdater;
import com.adventnet.wms.servercommon.components.sqm.sessions.gsr.GlobalSessionRecorderV2;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records session register and unregister events and forwards them to the sqm server.
 * <p>
 * Initialize the record task using {@link #init(AbsGSRListener)}, {@link #initV1(AbsGSRListener)}
 * or {@link #initV2(AbsGSRListener, AbsGSRUpdater)}.
 * <p>
 * This class has pool {@link #GSR_POOL_NAME} used to send data to {@link #GSR_SQM_CLUSTER}
 */
public class GlobalSessionRecorder
{
	private static final Logger LOGGER = Logger.getLogger(GlobalSessionRecorder.class.getName());

	public static final String GSR_POOL_NAME = "gsr_sqm";
	public static final String GSR_SQM_CLUSTER = "sqmserver-main";
	/**
	 * Set by initV1 and never reset. Both record methods check it first.
	 */
	private static boolean initialized = false;

	static
	{
		// Pool creation is attempted once at class load, before any init or record method here can
		// run.
		initWCP();
	}

	public static void initWCP()
	{
		try
		{
			// An uninitialized dispatcher or session manager is only logged; pool creation still
			// goes ahead.
			if (!WCPDispatcher.isInitialised() || !WCPSessionManager.isInitialised())
			{
				LOGGER.severe("[GSR][Not initialized][WCPDispatcher init : " + WCPDispatcher.isInitialised() + "][WCPSessionManager init : " + WCPSessionManager.isInitialised() + "]");
			}

			// The context is the server type followed by _sqm_gsr, so a server type of chat gives
			// chat_sqm_gsr.
			WCPConnPoolConfig conf = new WCPConnPoolConfig(GSR_POOL_NAME, DC.getServertype(), "sqmserver", GSR_SQM_CLUSTER).setContext(DC.getServertype() + "_sqm_gsr");
			conf.setClientAsNIO();


			WCPDispatcher.createWCPConnPool(conf);

		} catch (Exception e)
		{
			// The exception is logged and not rethrown, so class loading completes even when the
			// pool is not created.
			LOGGER.log(Level.SEVERE, "[WCP_INIT][createWCPConnPool - GSR]", e);
		}
	}

	public static void initV2(AbsGSRListener listenerV1, AbsGSRUpdater listenerV2)
	{
		// V1 runs first, so the servlet, the dispatcher and the initialized flag are all in place
		// before V2 is set up.
		initV1(listenerV1);
		GlobalSessionRecorderV2.init(listenerV2);
	}

	@Deprecated
	public static void init(AbsGSRListener listener)
	{
		initV1(listener);
	}

	@Deprecated
	public static void initV1(AbsGSRListener listenerV1)
	{
		try
		{
			// Only the listener's class name is passed to the mapper, not the instance given here.
			WCPServletMapper.addServlet("sqm/gslistner", listenerV1.getClass().getName());
		} catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "[WCP_INIT][Error initializing servlet GSR_V1]", e);
		}

		// Runs even when servlet registration failed above, so initialized becomes true either
		// way.
		GSRDispatcher.init();
		initialized = true;
	}

	/**
	 * Records a session register event.
	 */
	public static void recordRegister(String sid, String remoteIp, String prd, String zaid, String orgId)
	{
		if (!initialized)
		{
			StatsDB.addData(GSRConstants.GsrStats.GSR_UN_INITIALIZED, DC.getServertype(), "v1", 1);
			LOGGER.warning("[GSR][Not initialized][recordRegister]");
		} else if (GlobalSessionRecorderV2.isEnabled())
		{
			// The V2 path receives only the IP, product and org id; sid and zaid are not passed
			// on.
			GlobalSessionRecorderV2.recordRegister(remoteIp, prd, orgId);
		} else
		{
			// Hashtable rejects null values, so a null sid, remoteIp, prd, zaid or orgId makes put
			// throw NullPointerException.
			Hashtable<String, String> sessionData = new Hashtable<>();

			sessionData.put("sid", sid);
			sessionData.put("remote_ip", remoteIp);
			sessionData.put("prd", prd);
			sessionData.put("zaid", zaid);
			sessionData.put("orgid", orgId);
			// opr marks the event kind; recordUnRegister sets it to unregister instead.
			sessionData.put("opr", "register");

			GSRDispatcher.recordUsage(sessionData);
		}
	}

	public static void recordUnRegister(String sid, String remoteIp, String prd, String zaid, String orgId, String unRegReason)
	{
		if (!initialized)
		{
			StatsDB.addData(GSRConstants.GsrStats.GSR_UN_INITIALIZED, DC.getServertype(), "v1", 1);
			LOGGER.warning("[GSR][Not initialized][recordUnRegister]");
		} else if (GlobalSessionRecorderV2.isEnabled())
		{
			// The unregister reason is passed on to V2 as well.
			GlobalSessionRecorderV2.recordUnRegister(remoteIp, prd, orgId, unRegReason);
		} else
		{
			Hashtable<String, String> sessionData = new Hashtable<>();

			sessionData.put("sid", sid);
			sessionData.put("remote_ip", remoteIp);
			sessionData.put("prd", prd);
			sessionData.put("zaid", zaid);
			sessionData.put("orgid", orgId);
			sessionData.put("opr", "unregister");
			// reason is the one key the register path does not set; a null unRegReason throws here
			// like any other null field.
			sessionData.put("reason", unRegReason);

			GSRDispatcher.recordUsage(sessionData);
		}
	}
}
