/*
 * Keeps the engines of one manager by engine name and routes each call to the engine named by the
 * event's listener. Every engine it makes gets the same maxCount, maxResponseCount and shared
 * sentMap; only timeout, retry count and listener differ per engine. Engines are made once in
 * startEngine and replaced only by resetEngine.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * NotificationManager - Single Manager in NFE API.
 */
public class NotificationManager {

	private static Logger logger = Logger.getLogger(NotificationManager.class.getName());

	private String manager;
	private int maxCount,maxResponseCount;
	private ConcurrentHashMap<String,String> sentMap;
	private ConcurrentHashMap<String, NotificationEngine> nfeEngineMap = new ConcurrentHashMap<String, NotificationEngine>();


	protected NotificationManager(String manager, int maxCount, int maxResponseCount, ConcurrentHashMap<String, String> sentMap){
		this.manager = manager;
		this.sentMap = sentMap;
		this.maxCount = maxCount;
		this.maxResponseCount = maxResponseCount;
		logger.info("Nfe --> new NotificationManager started manager = "+ this.manager);
	}

	/**
	 * A double-checked lock makes one engine per name. A later call for a name already started
	 * changes nothing, so its timeout, retry count and listener are ignored.
	 */
	protected void startEngine(String engineName,int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception{
		NotificationEngine engine = nfeEngineMap.get(engineName);
		if(engine==null){
			synchronized (nfeEngineMap) {
				engine = nfeEngineMap.get(engineName);
				if(engine==null){
					engine = new NotificationEngine(manager, engineName, maxCount, maxResponseCount, listener, timeoutInSecs, retryCount, sentMap);
					nfeEngineMap.put(engineName, engine);
				}
			}
		}
	}

	/**
	 * Throws WMSException when the engine was never started, or while resetEngine is between
	 * removing and putting it.
	 */
	protected void sendCBNotification(WMSServiceCBEvent event) throws WMSException{
		String nfeEngine = event.getListener();
		NotificationEngine engine = nfeEngineMap.get(nfeEngine);
		if(engine != null){
			engine.sendCBNotification(event);
		}else{
			throw new WMSException("Engine - "+ nfeEngine +" is not registered");
		}
	}

	/**
	 * Responses for an unknown engine name are dropped.
	 */
	protected void updateResponse(String nfid, String nfeEngine){
		NotificationEngine engine = nfeEngineMap.get(nfeEngine);
		if(engine != null){
			engine.updateResponse(nfid);
		}
	}

	protected void updateResponse(WMSServiceCBEvent event){
		String nfeEngine = event.getListener();
		NotificationEngine engine = nfeEngineMap.get(nfeEngine);
		if(engine != null){
			engine.updateResponse(event);
		}
	}

	protected void close(){
		for(String engine:nfeEngineMap.keySet()){
			nfeEngineMap.get(engine).close();
		}
	}

	/**
	 * Returns false when the engine is unknown or has never seen the prd.
	 */
	public boolean dropDispatchQueue(String engineName,String prd)
	{
		if(nfeEngineMap.containsKey(engineName))
				return nfeEngineMap.get(engineName).dropDispatchQueue(prd);

		return false;
	}
	
	
	protected HashMap<String,HashMap<String,Integer>> getQueueStats()
	{
		HashMap<String,HashMap<String,Integer>> queueStats = new HashMap<String,HashMap<String,Integer>>();

		for(Map.Entry<String, NotificationEngine> entry : nfeEngineMap.entrySet())
		{
			queueStats.put(entry.getKey(), entry.getValue().getQueueStats());
		}

		return queueStats;
	}


	/**
	 * Resets engine
	 * 
	 * Remove Old Engine instance, closes it and create new engine instance
	 */
	protected boolean resetEngine(String engine)  throws Exception
	{
		// The old engine is closed before its replacement exists. The new engine keeps the old
		// listener, timeout and retry count but starts with an empty prdMap.
		if(nfeEngineMap.containsKey(engine))
		{
			NotificationEngine oldEngine = nfeEngineMap.remove(engine);
			oldEngine.close();
			
			NotificationEngine nfeEngine = new NotificationEngine(manager, engine, maxCount, maxResponseCount, oldEngine.getCBListener(), oldEngine.getTimeOutInSecs(), oldEngine.getMaxRetryCount(), sentMap);
			nfeEngineMap.put(engine, nfeEngine);
			
			return true;
		}

		return false;
	}

}
