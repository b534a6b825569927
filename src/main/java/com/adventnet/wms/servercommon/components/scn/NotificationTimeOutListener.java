/*
 * Reports events that got no outcome within three minutes of being added. A single thread, started
 * by initialize, takes events in queue order and sleeps until each is TIMEOUT old. An event whose
 * nfid is still in sentMap is marked 408 and passed to NotificationExecutorService.updateResponse,
 * which frees its slot and lets ResponseTask retry it or time it out.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * NotificationTimeOutListener 
 * Add the event to timeoutqueue and updateresponse after TIMEOUT if still pending
 *
 */
public class NotificationTimeOutListener {
	
    private static BlockingQueue<WMSServiceCBEvent> queue = new LinkedBlockingQueue<WMSServiceCBEvent>();
    private final static long TIMEOUT = 3 * 60 * 1000L; 
	private static TimeOutListener listener;
	
	public static void initialize(){
		listener = new TimeOutListener();
		listener.start();
	}
	
	public static void add(WMSServiceCBEvent event){
		event.setDispatchTime(System.currentTimeMillis());
		queue.add(event);
	}
	
	public static void close(){
		listener.close();
	}
	
	private static class TimeOutListener extends Thread {

		public TimeOutListener() {
			super("SCB/NFE_TimeOutListener");
		}

		private volatile boolean isThreadAlive = true;

		@Override
		public void run() {
			ThreadsManager.add("SCN","NotificationTimeOutListener","TimeOutListener");
			while (isThreadAlive) {
				try {
					WMSServiceCBEvent event = queue.take();
					long timeTaken = System.currentTimeMillis() - event.getDispatchTime();
					// An event taken 40 s after being added sleeps the remaining 140 s; one taken
					// more than three minutes late is checked at once.
					if(timeTaken < TIMEOUT){
						Thread.sleep(TIMEOUT-timeTaken);
					}
					if(NotificationExecutorService.isPendingResponse(event.getNfid())){
						event.setResponseCode("408");
						
						StatsDB.addData("nfe_out_stats",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(),DC.getServertype(),DC.getCluster(),event.getOpr(), event.getAppServerIp(), 1);
						StatsDB.addData("scn_response",event.getAPIName(), event.getPrd(), event.getCategory(),event.getListener(), event.getResponseCode(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
						
						NotificationExecutorService.updateResponse(event);
					}
				} catch (InterruptedException e) {/**do nothing*/}
			}
			ThreadsManager.remove();
		}

		/**
		 * Only clears the flag. The loop ends after the current take or sleep returns, and take
		 * keeps waiting until another event arrives.
		 */
		public void close() {
			isThreadAlive = false;
		}
	}

	

}
