/*
 * Waits until 30 seconds after each callback event's dispatch and, if its nfid is still pending in
 * SCNExecutorService, answers it with response code "408", records that response, and writes a
 * stat. add stamps the dispatch time and enqueues. One background thread, started by initialize,
 * takes events in FIFO order, so a long wait on one event delays every event behind it. close
 * stops that thread, and isAwaitingResponse reports whether it is busy with an event.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNTimeOutMonitor {

	private static BlockingQueue<WMSServiceCBEvent> queue = new LinkedBlockingQueue<WMSServiceCBEvent>();
	/**
	 * 30 000 milliseconds.
	 */
	private static final long TIMEOUT = 30*1000;
	private static TimeOutListener listener;
	/**
	 * True from the moment an event is taken until it has been handled.
	 */
	private static boolean isAwaitingResponse = false;
	private static Logger logger = Logger.getLogger(SCNTimeOutMonitor.class.getName());
	
	public static void initialize()
	{
		listener = new TimeOutListener();
		listener.start();
	}
	
	public static void add(WMSServiceCBEvent event)
	{
		event.setDispatchTime(System.currentTimeMillis());
		queue.add(event);	
	}
	
	public static void close()
	{
		listener.close();
	}
	
	private static class TimeOutListener extends Thread
	{
		public TimeOutListener() {
			super("SCB/SCNTOM_TimeOutListener");
		}

		private volatile boolean isThreadAlive = true;

		/**
		 * A swallowed interrupt only ends the current event's wait and checks; the loop continues
		 * until close clears the flag.
		 */
		public void run() 
		{
			ThreadsManager.add("SCN","SCNTimeOutMonitor","TimeOutListener");
			while(isThreadAlive)
			{
				try
				{
					WMSServiceCBEvent event = queue.take();
					isAwaitingResponse = true;
					// For example, an event dispatched at t and taken at t+5000 sleeps 25000 ms;
					// one taken after 30 s does not sleep.
					long timeTaken = System.currentTimeMillis() - event.getDispatchTime();
					if(timeTaken < TIMEOUT)
					{
						Thread.sleep(TIMEOUT - timeTaken);
					}
					// An nfid no longer in sentMap is treated as answered, and the event is
					// dropped without any response.
					if(SCNExecutorService.isPendingResponse(event.getALSNfid()))
					{
						try
						{
							event.setResponseCode("408");
							SCNDispatcher.dispatchCBResponse(event);
						
							// Records "408" through the engine that sent the notification, after
							// the response has been dispatched.
							SCNExecutorService.updateResponse(event.getPrd(),event.getALSNfid(),event.getAppServerIp(),"408");
							
							StatsDB.addData("als_scn_response",event.getAPIName(),event.getPrd(),event.getCategory(),event.getListener(),event.getResponseCode(),DC.getServertype(),DC.getCluster(),event.getOpr(),event.getSourceIP(),"timeoutmonitor",event.getAppServerIp(),1);

						}
						catch(Exception ex)
						{
							logger.log(Level.SEVERE,"SCN --> Exception in SCNTimeOutMonitor engine - "+event.getEngine()+ " prd - "+event.getPrd()+ " rkey "+event.getSCNRkey(),ex);
						}
					}
				} catch (InterruptedException e) {
				}
				finally
				{
					// Cleared after every event, including when an interrupt cut the wait short.
					isAwaitingResponse = false;
				}
			}
			ThreadsManager.remove();
		}
		/**
		 * Clears the flag and wakes a thread blocked in take() or sleep(), which then exits.
		 */
		public void close()
		{
			this.isThreadAlive = false;
			interrupt();
		}
	}
	
	public static boolean isAwaitingResponse()
	{
		return isAwaitingResponse;
	}
}
