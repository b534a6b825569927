/*
 * Holds the engines of one product, keyed by "category.listener", and forwards per-engine calls to
 * them. An engine is created on the first registration for its category and listener and is
 * replaced wholesale by resetEngine; both paths lock nfeEngineMap, so a reset and a concurrent
 * first registration cannot overwrite each other. Each new engine gets the shared sentMap and a
 * new tree node named after the product under the executor's node. Engine names built here must
 * match the names events carry and those stored in sentMap, or lookups miss: sendCBNotification
 * then throws and the other methods do nothing.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBConstants;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SCNManager {

	 private static Logger logger = Logger.getLogger(SCNManager.class.getName());

	 private String prd;
	 private ConcurrentHashMap<String,SCNEngine> nfeEngineMap = new ConcurrentHashMap<String, SCNEngine>();
	 /**
	  * The same instance the executor owns and passes to every manager.
	  */
	 private ConcurrentHashMap<String,String> sentMap;
	private DMTreeNode scnExNode;
	 
	 protected  SCNManager(String prd,ConcurrentHashMap<String,String> sentMap, DMTreeNode scnExNode) {
		this.prd = prd;
		this.sentMap = sentMap;
		this.scnExNode = scnExNode;
		logger.info("Nfe --> new NotificationManager started prd = "+this.prd);
	 }
	 
	 protected void registerIP(CallBackSubscriber subscriber)
	 {
		 String category = subscriber.getCategory();
		 String listener = subscriber.getListener();
		 // For example, category "chat" and listener "msg" give the key "chat.msg".
		 String engineName = category+"."+listener;
		 SCNEngine engine = nfeEngineMap.get(engineName);
		 if(engine==null)
		 {
			 synchronized (nfeEngineMap)
			{
				// Re-checked under the lock so concurrent first registrations share one engine.
				engine = nfeEngineMap.get(engineName);
				if(engine==null)
				{
					// A separate node is made for each engine, all named "SCNManager-" plus the
					// product.
					DMTreeNode scnManagerNode = new DMTreeNode("SCNManager-"+prd, null, scnExNode);
					engine = new SCNEngine(subscriber.getPrd(),subscriber.getCategory(),subscriber.getListener(),sentMap,scnManagerNode);
					nfeEngineMap.put(engineName, engine);
				}
			}
		 }
		 engine.registerIP(subscriber);
	 }
	 
	 protected void removeIP(CallBackSubscriber subscriber)
	 {
		 String category = subscriber.getCategory();
		 String listener = subscriber.getListener();
		 String engineName = category+"."+listener;
		 SCNEngine engine = nfeEngineMap.get(engineName);
		 if(engine!=null)
		 {
			 engine.removeIP(subscriber);
		 }
	 }
	 
	 /**
	  * These string overloads take the already-joined engine name, not a category and listener.
	  */
	 protected void removeIP(String nfeEngine,String appServerIP)
	 {
		 if(nfeEngineMap.containsKey(nfeEngine))
		 {
			  nfeEngineMap.get(nfeEngine).removeIP(appServerIP);
		 }
	 }
	 
	 protected void block(String nfeEngine, String appServerIP)
	 {
		 if(nfeEngineMap.containsKey(nfeEngine))
		 {
			  nfeEngineMap.get(nfeEngine).block(appServerIP);
		 }
	 }
	 
	 protected void unblock(String nfeEngine, String appServerIP)
	 {
		 if(nfeEngineMap.containsKey(nfeEngine))
		 {
			  nfeEngineMap.get(nfeEngine).unblock(appServerIP);
		 }
	 }

	/**
	 * The engine is drained and then removed, so the next registration for that name creates a
	 * fresh engine; close(String) instead leaves the entry in place.
	 */
	protected void remove(String nfeEngine)
	{
		if(nfeEngineMap.containsKey(nfeEngine))
		{
			nfeEngineMap.get(nfeEngine).drain();
			nfeEngineMap.remove(nfeEngine);
		}	
	}
	
	/**
	 * Engines stay in the map after closing.
	 */
	protected void close()
	{
		for(Map.Entry<String,SCNEngine> entry : nfeEngineMap.entrySet())
		{
			 entry.getValue().close();
		}
	}
	
	protected void close(String nfeEngine)
	{
		if(nfeEngineMap.containsKey(nfeEngine))
		 {
			 nfeEngineMap.get(nfeEngine).close();
		 }
	}
	
	protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException
	{
		String nfeEngine = event.getEngine();
		SCNEngine engine = nfeEngineMap.get(nfeEngine);
		if(engine != null)
		 {
			engine.sendCBNotification(event);
			return;
		 }
		// A listener-level error code, distinct from the product-level code the executor sets.
		event.setErrorCode(WMSServiceCBConstants.ERROR.LISTENER_NOT_REGISTERED.getErrorCode());
		throw new WMSException("Engine - "+nfeEngine+" is not registered");
	}
	
	protected void updateResponse(String nfid, String appServerIP, String nfeEngine, String response)
	{
		SCNEngine engine = nfeEngineMap.get(nfeEngine);
		if(engine != null)
		{
			engine.updateResponse(nfid,appServerIP, response);
		}
	}
	
	protected boolean drain(String nfeEngine)
	{
		if(nfeEngineMap.containsKey(nfeEngine))
		{
			nfeEngineMap.get(nfeEngine).drain();
			return true;
		}
		return false;
	}

	protected boolean dropDispatchQueue(String nfeEngine)
	{
		if(nfeEngineMap.containsKey(nfeEngine))
		{
			nfeEngineMap.get(nfeEngine).dropDispatchQueue();
			return true;
		}
		return false;
	}
	
	protected HashMap<String,Integer> getQueueStats()
	{
		HashMap<String,Integer> queueStats = new HashMap<String, Integer>();
		for(Map.Entry<String,SCNEngine> entry : nfeEngineMap.entrySet())
		{
			queueStats.put(entry.getKey(), entry.getValue().getQueueSize());
		}
		return queueStats;
	}
	
	/**
	 * Returns false and creates nothing when no engine of that name exists.
	 */
	protected boolean resetEngine(String prd, String category, String listener)
	{
		String nfeEngine = category+"."+listener;
		// Under the lock that registerIP creates engines with, so neither replaces the other's.
		synchronized (nfeEngineMap)
		{
			if(nfeEngineMap.containsKey(nfeEngine))
			{
				// The old engine is closed only after it leaves the map, so lookups from then on
				// find the replacement.
				nfeEngineMap.remove(nfeEngine).close();
				DMTreeNode scnManagerNode = new DMTreeNode("SCNManager-"+prd, null, scnExNode);
				SCNEngine engine = new SCNEngine(prd,category,listener,sentMap,scnManagerNode);
				nfeEngineMap.put(nfeEngine, engine);
				return true;
			}
		}
		return false;
	}
	
	protected HashMap<String,Integer> getIPSummary(String prd, String category, String listener)
	{
		String nfeEngine = category+"."+listener;
		if(nfeEngineMap.containsKey(nfeEngine))
		{
			return nfeEngineMap.get(nfeEngine).getIPSummary();
		}
		return null;
	}
}
