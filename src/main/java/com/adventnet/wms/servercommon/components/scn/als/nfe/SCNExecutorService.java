/*
 * Routes callback subscriptions, notifications, responses and admin calls to one SCNManager per
 * product, creating that manager the first time a subscriber of the product registers. initialise
 * must run first: it registers the WCP session listener, builds the "scn-isc" connection pool with
 * its "scn/callback" listener, maps the two servlets and creates the dependency-tree node every
 * manager hangs under. All managers share one sentMap from nfid to engine name. updateResponse
 * uses it to find the engine that sent a notification, and isPendingResponse treats a present nfid
 * as awaiting a response. Calls for an unknown product do nothing or return false or null, except
 * sendCBNotification, which throws.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.ServiceMessageListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.listener.WCPAPISessionListener;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.RegisterNFSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.wcp.servlet.ServiceMessageServlet;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNExecutorService
{
	 private static Logger logger = Logger.getLogger(SCNExecutorService.class.getName());

	 /**
	  * Keyed by the product string from the subscriber or event; entries are added only by
	  * registerIP and never removed here.
	  */
	 private static ConcurrentHashMap<String,SCNManager> nfeManagerMap = new ConcurrentHashMap<String, SCNManager>();
	/**
	 * The single map handed to every manager and, through it, to every engine; here it is only
	 * read, by nfid.
	 */
	private static ConcurrentHashMap<String,String> sentMap = new ConcurrentHashMap<String,String>();
	/**
	 * Stays null until initialise runs, so a manager created before then would get a null parent
	 * node.
	 */
	private static DMTreeNode scnExNode;
	
	public static boolean initialise() throws Exception
	{
		
		boolean wcpSessionListenerState = WCPSessionManager.registerSessionListener(new WCPAPISessionListener());
		logger.info("SCNExecutorService--> WCP Session listener initialized "+wcpSessionListenerState);
		
		// The returned status is only logged; initialise still returns true whatever it is.
		int status = new WCPConnPoolConfig("scn-isc",DC.getServertype(),DC.getServertype(),DC.getCluster())
		.setContext("scn/callback").enableAR(true).setClientAsNIO().create();
		
		WCPSessionManager.registerListener("scn/callback", new ServiceMessageListener());
		WCPSessionManager.setCBResponseHandlerPoolSize(5, 15);
		
		logger.info("SCNExecutorService--> WCP Connection Pool created status="+status);
		// Adding servlets to communicate with ALS
		
		WCPServletMapper.addServlet("scn/registerservicecb", RegisterNFSubscriber.class.getName());
		WCPServletMapper.addServlet("scn/sendcbtoals", ServiceMessageServlet.class.getName());
		DMTreeNode wmsNode = DMTree.getWMSComponentNode();
		scnExNode = new DMTreeNode("SCNExecutorService",null,wmsNode);
		
		logger.info("SCNExecutorService--> Initialised successfully");
		return true;
	}
	
	public static void registerIP(CallBackSubscriber subscriber)
	{
		String prd = subscriber.getPrd();
		// The unlocked get is the fast path for products that already have a manager.
		SCNManager manager = nfeManagerMap.get(prd);
		if(manager==null)
		{
			synchronized(nfeManagerMap)
			{
				// Re-checked under the lock so two threads registering the first subscribers of
				// one product cannot each create a manager, with one replacing the other and
				// losing its registrations.
				manager = nfeManagerMap.get(prd);
				if(manager==null)
				{
					manager = new SCNManager(prd,sentMap,scnExNode);
					nfeManagerMap.put(prd, manager);
				}
			}
		}
		manager.registerIP(subscriber);
	}
	
	public static void removeIP(CallBackSubscriber subscriber)
	{
		String prd = subscriber.getPrd();
		SCNManager manager = nfeManagerMap.get(prd);
		if(manager!=null)
		{
			manager.removeIP(subscriber);
		}
	}
	
	/**
	 * The engine argument is the joined "category.listener" name; a null engine or unknown product
	 * is ignored.
	 */
	public static void removeIP(String prd, String engine, String appServerIP)
	{
		if(engine!=null && nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).removeIP(engine,appServerIP);
		}
	}
	
	public static void block(String prd, String engine, String appServerIP)
	{
		if(engine!=null && nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).block(engine, appServerIP);
		}
	}
	
	public static void unblock(String prd, String engine, String appServerIP)
	{
		// Unlike block and removeIP, failures here are logged and not thrown to the caller.
		try
		{
			if(engine!=null && nfeManagerMap.containsKey(prd))
			{
				nfeManagerMap.get(prd).unblock(engine, appServerIP);
			}	
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "SCNError--> Exception unblocking appserver ip = "+appServerIP+" prd = "+prd,e);
		}
		
	}
	
	public static void sendCBNotification(WMSServiceCBEvent event) throws WMSException
	{
		String prd = event.getPrd();
		if(nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).sendCBNotification(event);
			return;
		}
		// The error code is set on the event before throwing, so the caller can read it from the
		// event as well as from the exception.
		event.setErrorCode(WMSServiceCBConstants.ERROR.PRD_NOT_REGISTERED.getErrorCode());
		throw new WMSException("Prd - "+prd+"or listener - "+event.getListener()+" not registered");
	}
	
	public static void updateResponse(String prd, String nfid, String appServerIP, String response)
	{
		// An nfid that is no longer in sentMap has no known engine, so the response is dropped.
		String engine = sentMap.get(nfid);
		if(engine!=null && nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).updateResponse(nfid, appServerIP, engine, response);
		}
	}
	
	public static void remove(String prd,String engine)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).remove(engine);
		}
	}
	
	/**
	 * Closes every engine of every product but leaves the managers in the map.
	 */
	public static void close()
	{
		for(Map.Entry<String,SCNManager> entry : nfeManagerMap.entrySet())
		{
			entry.getValue().close();
		}
	}
	
	public static void close(String prd, String engine)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			nfeManagerMap.get(prd).close(engine);
		}
	}
	
	public static boolean drain(String prd,String engine)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			return nfeManagerMap.get(prd).drain(engine);
		}
		return false;
	}
	
	/**
	 * Result maps product to (engine name to queue size), rebuilt on each call.
	 */
	public static HashMap<String,HashMap<String,Integer>> getQueueStats()
	{
		HashMap<String,HashMap<String,Integer>> queueStats = new HashMap<String, HashMap<String,Integer>>();
		for(Map.Entry<String,SCNManager> entry : nfeManagerMap.entrySet())
		{
			queueStats.put(entry.getKey(), entry.getValue().getQueueStats());
		}
		return queueStats;
	}
	
	public static boolean isPendingResponse(String nfid)
	{
		return sentMap.containsKey(nfid);
	}
	
	public static boolean dropDispatchQueue(String prd, String engine)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			return nfeManagerMap.get(prd).dropDispatchQueue(engine);
		}
		return false;
	}
	
	public static boolean resetEngine(String prd, String category, String listener)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			return nfeManagerMap.get(prd).resetEngine(prd,category,listener);
		}
		return false;
	}
	
	public static HashMap<String,Integer> getIPSummary(String prd, String category, String listener)
	{
		if(nfeManagerMap.containsKey(prd))
		{
			return nfeManagerMap.get(prd).getIPSummary(prd,category,listener);
		}
		return null;
	}
}
