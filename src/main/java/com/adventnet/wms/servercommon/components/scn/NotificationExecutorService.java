package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * NotificationExecutorService  APIs to Dispatch and receive notification.
 *
 */
public class NotificationExecutorService {

	private static Logger logger = Logger.getLogger(NotificationExecutorService.class.getName());

	/**
	 * Holds one manager per category name. sentMap maps each in-flight nfid to its prd across
	 * every manager and engine.
	 */
	private static ConcurrentHashMap<String, NotificationManager> nfeManagerMap = new ConcurrentHashMap<String, NotificationManager>();
	private static ConcurrentHashMap<String, String> sentMap = new ConcurrentHashMap<String, String>();

	/**
	 * 
	 * To set this listener instance to the given manager and engine
	 * 
	 * @param maxCount - max number of notifications in progress
	 * @param responseThreads - set 0 for no response expected
	 * @param timeoutInSecs - time interval to timeout notification
	 * @param retryCount - total number of notification  retry attempts on time out 
	 * @param listener - Listener instance to handle all the callbacks of this notification engine 
	 */
	public static void startEngine(String managerName,String engineName,int maxCount, int responseThreads, int timeoutInSecs, int retryCount, CallBackListener listener) throws Exception{
		// Only the first call for a manager name creates the manager. The maxCount and
		// responseThreads of later calls for that name are not used, and every engine of the
		// manager shares the first values.
		NotificationManager manager = nfeManagerMap.get(managerName);
		if(manager == null){
			synchronized (nfeManagerMap) {
				manager = nfeManagerMap.get(managerName);
				if(manager == null){
					manager = new NotificationManager(managerName, maxCount, responseThreads, sentMap);
					nfeManagerMap.put(managerName, manager);
				}
			}
		}
		manager.startEngine(engineName,timeoutInSecs, retryCount, listener);
	}

	/**
	 * API to send notification  
	 * @param event - WMSServiceCBEvent contains notification  information
	 * @throws WMSException if the event's manager is not registered
	 */
	public static void sendCBNotification(WMSServiceCBEvent event) throws WMSException{
		// The event's category picks the manager, and its listener picks the engine within that
		// manager.
		String manager = event.getCategory();
		if(nfeManagerMap.containsKey(manager)){
			// A new event gets its nfid here; a resent one keeps its own.
			if(event.getNfid() == null){
				event.setNfid(NotificationEngine.geNfid());
			}
			nfeManagerMap.get(manager).sendCBNotification(event);
		}else{
			throw new WMSException("manager - "+manager+" not registered");
		}
	}

	/**
	 * To update response to manager for queued notification
	 * @param managerName manager name for which nfeEngine is registered
	 * @param nfeEngine name of the nfeEngine that send notification
	 * @param nfid nfid of notification to update its response
	 */
	public static void updateResponse(String managerName, String nfeEngine, String nfid){
		// Responses for an unknown manager are dropped without notice.
		if(nfeManagerMap.containsKey(managerName)){
			nfeManagerMap.get(managerName).updateResponse(nfid,nfeEngine);
		}
	}

	/**
	 * To update response to manager for queued notification
	 * @param event notification event 
	 */
	public static void updateResponse(WMSServiceCBEvent event){
		String managerName = event.getCategory();
		if(nfeManagerMap.containsKey(managerName)){
			nfeManagerMap.get(managerName).updateResponse(event);
		}
	}

	/**
	 * Shuts down the dispatch executors of all managers
	 */
	public static void close(){
		// Closes only the dispatch pools; NotificationTimeOutListener is closed separately.
		for(String manager:nfeManagerMap.keySet()){
			nfeManagerMap.get(manager).close();
		}
	}

	/**
	 * True while the nfid is dispatched and no response, failure, expiry or timeout has yet been
	 * handled for it.
	 */
	public static boolean isPendingResponse(String nfid){
		return sentMap.containsKey(nfid);
	}
	
	public static boolean dropDispatchQueue(String managerName,String engineName,String prd)
	{
		if(nfeManagerMap.containsKey(managerName))
			return nfeManagerMap.get(managerName).dropDispatchQueue(engineName, prd);
		
		return false;
	}
	
	public static HashMap<String,HashMap<String,HashMap<String,Integer>>> getQueueStats()
	{
		HashMap<String,HashMap<String,HashMap<String,Integer>>> queueStats = new HashMap<String,HashMap<String,HashMap<String,Integer>>>();
		
		for(Map.Entry<String, NotificationManager> entry : nfeManagerMap.entrySet())
		{
			queueStats.put(entry.getKey(), entry.getValue().getQueueStats());
		}
		
		return queueStats;
	}

	/**
	 * To reset the given engine of the manager
	 * @return false if the manager or engine is not registered
	 */
	public static boolean resetEngine(String category,String engine)  throws Exception
	{
		if(nfeManagerMap.containsKey(category))
			return nfeManagerMap.get(category).resetEngine(engine);
		
		return false;
		
	}
	
}
