/*
 * Runs callback dispatch for one pairing of manager and engine. Events are queued per prd, and
 * each prd may have at most dispatchCount events that are sent and still awaiting an outcome.
 * sendCBNotification queues an event and, if a slot is free, starts a DispatchHandler on the
 * shared pool. The handler takes one event, lets the listener's preProcess accept it, records its
 * nfid in sentMap and sends it over WCP. The slot is handed to the next queued event, or freed,
 * only when updateResponse runs for the sent event: on a response, from
 * NotificationTimeOutListener, or from dispatch itself on expiry or a failed send. With response
 * threads, each outcome event then goes to ResponseTask, which calls the listener or resends on
 * timeout.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.executor.WMSThreadPoolExecutor;
import com.adventnet.wms.servercommon.components.executor.WmsTask;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.queue.BufferedQueue;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.wcp.common.servlet.WCPRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NotificationEngine - Single listener in NFE API.
 */
public class NotificationEngine {

	private static Logger logger = Logger.getLogger(NotificationEngine.class.getName());

	private String manager;
	private String engine;
	/**
	 * dispatchCount is both the per-prd limit on events in flight and the size of the dispatch
	 * pool; a responseThreadsCount above zero turns on outcome handling.
	 */
	private int dispatchCount,responseThreadsCount;
	private String serverip;
	private boolean isResponseEnabled = false;
	private int timeoutInSecs;
	private int maxRetryCount;
	private String cluster;
	private NotificationEngineTask task;

	// listener's prd manager maps for dispatch call.
	private ConcurrentHashMap<String, PRDManager> prdMap = new ConcurrentHashMap<String, PRDManager>();
	//for response
	private ConcurrentHashMap<String, String> sentMap;
	// dispatch queue and threadpool
	private BlockingQueue<Runnable> freePRDQueue = new LinkedBlockingQueue<Runnable>();
	private ThreadPoolExecutor executor ;

	//response status check queue and threadpool
	private BufferedQueue responseQueue;
	private WMSThreadPoolExecutor responseExecutor;

	private CallBackWCPListener cblistener;
	private CallBackListener listener;

	/**
	 * sentMap is the one map held by NotificationExecutorService and handed to every engine of
	 * every manager; it maps an nfid to the prd that sent it. With responseThreads of zero, no
	 * response queue or pool is made, so updateResponse(event) only frees the slot.
	 */
	protected NotificationEngine(String manager, String engine, int dispatchCount,int responseThreads, CallBackListener listener, int timeoutInSecs, int retryCount, ConcurrentHashMap<String,String> sentMap) throws Exception{
		this.manager = manager;
		this.engine = engine;
		this.timeoutInSecs = timeoutInSecs;
		this.maxRetryCount = retryCount;
		this.dispatchCount = dispatchCount;
		this.responseThreadsCount = responseThreads;
		this.serverip = DC.getIp();
		this.cluster = DC.getCluster();
		this.listener = listener;

		if(responseThreads>0){
			isResponseEnabled = true;
			responseQueue = new BufferedQueue(ServerUtil.dataHome+ "newbqueue"+ File.separator+"nfe_api"+File.separator+manager+"-"+engine+File.separator+"response_tmp", "response", 1000, true, "SCN", manager+"-"+engine);
			responseExecutor   = new WMSThreadPoolExecutor("SCB/"+manager+"-"+engine+"-ResponseHandler", 1, this.responseThreadsCount, 30,TimeUnit.SECONDS,responseQueue,new ResponseTask());
		}

		cblistener = new CallBackWCPListener(isResponseEnabled);
		this.sentMap = sentMap;

		// The queue is unbounded, so the pool never grows past its core size: dispatchCount threads,
		// each ending after 30 s idle.
		executor = new ThreadPoolExecutor(dispatchCount, dispatchCount, 30, TimeUnit.SECONDS, freePRDQueue, new NotificationThreadFactory("SCB/"+manager+"-"+engine));
		executor.allowCoreThreadTimeOut(true);

		// cb listener task for dispatch call
		task = new NFETask(listener);

		logger.info("Nfe --> new NotificationEngine started engine = "+engine+" manager = "+manager);
	}

	/*api call from NFE API*/
	protected void sendCBNotification(WMSServiceCBEvent event){

		String prd = event.getPrd();
		// computeIfAbsent makes a single PRDManager per prd even when threads race, so all events
		// of a prd share one queue and one slot count.
		prdMap.computeIfAbsent(prd, key -> new PRDManager(key)).add(event);

		StatsDB.addData("nfe_in_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), 1);
	}

	/* called after a response for the given nfid is received;
	 * frees the dispatch slot of the event's prd
	 * */
	protected void updateResponse(String nfid){

		// remove returns the prd only for the first call with a given nfid. A duplicate response,
		// or one arriving after a timeout or failure already removed the nfid, therefore frees no
		// second slot.
		String prd = sentMap.remove(nfid);
		if(prd != null){
			prdMap.computeIfAbsent(prd, key -> new PRDManager(key)).updateResponse();
		}
	}

	/* called from NotificationTimeOutListener and on failed or expired dispatch - to notify listener with response */
	protected void updateResponse(WMSServiceCBEvent event){
		// Removing the nfid first means a later response for it, or the timeout check, finds
		// nothing pending.
		sentMap.remove(event.getNfid());

		String prd  = event.getPrd();
		prdMap.computeIfAbsent(prd, key -> new PRDManager(key)).updateResponse();

		// Without response threads no outcome is expected: the slot is only freed.
		if(responseExecutor != null){
			responseExecutor.execute(event);
		}
	}

	protected void close(){
		// Only the dispatch pool stops. Handlers already queued still run, later execute calls
		// from PRDManager are rejected, and the response pool and queues are left as they are.
		executor.shutdown();
	}

	/**
	 * Holds one prd's waiting events and the number of its slots in use. A slot is a chain of
	 * DispatchHandlers: with dispatchCount 2 and three adds, the first two adds start handlers and
	 * raise the count to 2, and the third only waits. The first outcome starts a handler for the
	 * waiting event and leaves the count at 2. The next two outcomes find the queue empty and
	 * bring the count back to 0.
	 */
	private class PRDManager{
		private String prd;
		private AtomicInteger dispatchedCount = new AtomicInteger();
		private BufferedQueue prdDispatchQueue;

		PRDManager (String prd){
			this.prd = prd;
			this.prdDispatchQueue = new BufferedQueue(ServerUtil.dataHome+ "newbqueue"+ File.separator+"nfe_api"+File.separator+manager+"-"+engine+File.separator+prd+"_tmp" , prd, 1000, true, "SCN", manager+"-"+engine);
		}

		/**
		 * Synchronized with updateResponse, so the check and increment here cannot interleave with
		 * the empty check and decrement there. This keeps dispatchedCount at or below
		 * dispatchCount.
		 */
		synchronized void add(WMSServiceCBEvent event){
			this.prdDispatchQueue.add(event);
			if(this.dispatchedCount.get() < dispatchCount){
				executor.execute(new DispatchHandler(prd));
				dispatchedCount.incrementAndGet();
			}
		}

		synchronized void updateResponse() {
			// A waiting event reuses the slot and leaves the count unchanged; the slot is given
			// back only when nothing is waiting.
			if(!this.prdDispatchQueue.isEmpty()){
				executor.execute(new DispatchHandler(prd));
			}else{
				dispatchedCount.decrementAndGet();
			}
		}
		
		/**
		 * Clears waiting events only. Events already sent keep their slots until their outcomes
		 * arrive and updateResponse finds the queue empty.
		 */
		private void drop() {
			prdDispatchQueue.dropAll();
		}

		private int getQueueSize()
		{
			// Counts waiting events, not those sent and awaiting an outcome.
			return prdDispatchQueue.size();
		}
		
		WMSServiceCBEvent getEvent(){
			WMSServiceCBEvent event = (WMSServiceCBEvent) this.prdDispatchQueue.get(5);
			// When get(5) yields no event, the slot this handler holds is handed on or freed
			// through updateResponse, so it is not lost.
			if(event == null){
				updateResponse();
			}
			return event;
		}
	}

	/**
	 * Returns false when this engine has never made a PRDManager for the prd, since they are made
	 * only on first use.
	 */
	protected boolean dropDispatchQueue(String prd)
	{
		PRDManager prdManager = prdMap.get(prd);

		if(prdManager!=null){
			prdManager.drop();
			return true;
		}

		return false;
	}

	
	/**
	 * Maps each prd to its count of waiting events. Iterating the ConcurrentHashMap while prds are
	 * added gives a point-in-time view.
	 */
	protected HashMap<String,Integer> getQueueStats()
	{
		HashMap<String,Integer> queueStats = new HashMap<String,Integer>();

		for(Map.Entry<String, PRDManager> entry : prdMap.entrySet())
		{
			queueStats.put(entry.getKey(), entry.getValue().getQueueSize());
		}

		return queueStats;

	}
	
	
	/**
	 * Runs one step of a slot's chain. The PRDManager always exists here, because handlers are
	 * only made by a PRDManager for its own prd.
	 */
	private class DispatchHandler implements Runnable{

		private String prd;

		DispatchHandler(String prd){
			this.prd = prd;
		}

		@Override
		public void run() {

			// True while this handler holds a slot that nothing else will free.
			boolean slotHeld = false;
			try{
				PRDManager prdManager = prdMap.get(prd);
				WMSServiceCBEvent event = prdManager.getEvent();

				if( event != null ){
					slotHeld = true;
					// The listener's preProcess decides whether the event is sent. A refused event
					// is not dispatched, is counted as 412 in the stats and frees its slot.
					if(task.handle(event)){
						// Recording the nfid marks the event as awaiting a response. It is recorded
						// before the send, so that an answer, or the expiry or failure that dispatch
						// answers itself, removes it again. NotificationTimeOutListener reports it as
						// 408 if it is still here after three minutes.
						sentMap.put(event.getNfid(), prd);
						dispatch(event);
						slotHeld = false;
						// dispatch removes the nfid itself when the event expired or the send
						// threw. Only events still awaiting an answer are therefore tracked for
						// the timeout.
						if(sentMap.containsKey(event.getNfid())){
							NotificationTimeOutListener.add(event);
						}
					}else{
						StatsDB.addData("nfe_out_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(),1);
						StatsDB.addData("scn_response",event.getAPIName(),event.getPrd(),event.getCategory(),event.getListener(), "412", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(),1);
						slotHeld = false;
						prdManager.updateResponse();
					}
				}
			}catch(Exception e){
				logger.log(Level.SEVERE, "NFE_ERR --> Exception in NFE Dispatcher prd = "+prd+" engine = "+engine+" manager = "+manager,e);
				// An exception before the send completed would leave this slot held forever, so it
				// is handed on or freed here.
				if(slotHeld){
					prdMap.get(prd).updateResponse();
				}
			}
		}
	}

	private class NotificationThreadFactory implements ThreadFactory {

		private int counter = 0;
		private String prefix = "";

		public NotificationThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, prefix + "-" + counter++);
		}
	}

	/**
	 * Forwards each outcome to the CallBackListener. With a null listener every event is accepted
	 * for sending and every outcome is dropped.
	 */
	private class NFETask implements NotificationEngineTask{
		private CallBackListener listener;

		public NFETask(CallBackListener listener)
		{
			this.listener = listener;
		}

		@Override
		public boolean handle(WMSServiceCBEvent event)
		{
			boolean ret = true;

			if(listener != null)
			{
				ret = listener.preProcess(event);
			}
			return ret;
		}

		@Override
		public void handleSuccess(WMSServiceCBEvent event)
		{
			if(listener != null)
			{
				listener.onSuccess(event, event.getResponseData());
			}
		}

		@Override
		public void handleFailure(WMSServiceCBEvent event)
		{
			if(listener != null)
			{
				listener.onFailure(event);
			}
		}

		@Override
		public void handleTimeOut(WMSServiceCBEvent event)
		{
			if(listener != null)
			{
				listener.onTimeout(event);
			}
		}

		public void handleNoRegisteration(WMSServiceCBEvent event)
		{
			if(listener != null)
			{
				listener.onCBNotRegistered(event);
			}
		}

		@Override
		public void handleonEventExpired(WMSServiceCBEvent event) {
			if(listener != null)
			{
				listener.onEventExpired(event);
			}
		}
	}

	/**
	 * Picks the listener callback from the event's response code. For 408 the retry count set by
	 * dispatch decides: with maxRetryCount 2, attempts 1 and 2 are resent and attempt 3 goes to
	 * handleTimeOut, so an event is sent at most three times.
	 */
	private class ResponseTask implements WmsTask {

		@Override
		public void handle(Object object) {
			WMSServiceCBEvent event = (WMSServiceCBEvent)object;
			String responseCode  = event.getResponseCode();
			switch (responseCode) {
				case "200":
					task.handleSuccess(event);
					break;
				case "408":
					if(Integer.parseInt(event.getRetryCount()) > maxRetryCount) {
						task.handleTimeOut(event);
					} else {
						// The resend keeps its nfid and goes back into its prd's queue.
						sendCBNotification(event);
					}
					break;
				case "501":
					((NFETask)task).handleNoRegisteration(event);
					break;
				case "412":
					task.handleonEventExpired(event);
					break;
				// Any other code, such as the 400 that dispatch sets on a failed send, is reported
				// as a failure.
				default:
					task.handleFailure(event);
					break;
			}
		}

	}

	/**
	 * Dispatches the event to the callback service
	 */
	private void dispatch(WMSServiceCBEvent event){
		// retryCount counts send attempts as a string: null becomes 1, 1 becomes 2, and so on.
		if(event.getRetryCount()!=null){
			event.setRetryCount(Integer.toString(Integer.parseInt(event.getRetryCount())+1));
		}else{
			event.setRetryCount("1");
		}
		event.setSourceIP(serverip);
		event.setSourceCluster(cluster);

		if(isResponseEnabled){
			event.enableResponse();
		}

		long expiryTime = event.getExpiryTime();
		// An expiry time of -1 means no expiry. An expired event is not sent; it is reported as
		// 412, and updateResponse removes its nfid and frees its slot.
		if(expiryTime != -1 && System.currentTimeMillis() > expiryTime){
			event.setResponseCode("412");

			StatsDB.addData("nfe_out_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(),DC.getServertype(),DC.getCluster(),event.getOpr(), event.getAppServerIp(), 1);
			StatsDB.addData("scn_response",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), 412, DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);

			updateResponse(event);
			return;
		}

		WCPRequest wcpRequest = new WCPRequest("scn/sendcbtoals");
		wcpRequest.setTimeOut(timeoutInSecs);
		// These headers carry the nfid, manager and engine, the three values
		// NotificationExecutorService.updateResponse takes to find this slot again.
		wcpRequest.addHeader("nfid", event.getNfid());
		wcpRequest.addHeader("category", this.manager);
		wcpRequest.addHeader("listener", this.engine);
		wcpRequest.setData(HttpDataWraper.getString(event));

		try{
			WCPDispatcher.sendRequest("servicecb", wcpRequest, cblistener);
			StatsDB.addData("nfe_out_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(),event.getAppServerIp(), 1);
		}catch(Exception e){
			logger.log(Level.SEVERE,"NFE_ERR --> Exception in NFE Dispatcher prd = "+event.getPrd()+" engine = "+engine+" manager = "+manager,e);
			StatsDB.addData("nfe_out_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(),event.getAppServerIp(), 1);
			StatsDB.addData("scn_response",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), "400", DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
			event.setResponseCode("400");
			updateResponse(event);
		}
	}

	/**
	 * Random UUIDs keep nfids distinct in the sentMap shared by all engines.
	 */
	protected static String geNfid(){
		return UUID.randomUUID().toString();

	}

	protected int getTimeOutInSecs(){
		return this.timeoutInSecs;
	}

	protected int getMaxRetryCount(){
		return this.maxRetryCount;
	}

	protected CallBackListener getCBListener(){
		return this.listener;
	}

}
