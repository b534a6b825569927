/*
 * Sends each event that an SCNEngine has picked an app server for as a WCP request. The app
 * server's answer, its error or a failed send becomes a response code and data on the event. Every
 * outcome then passes through answered, which keeps only the first outcome for an event still
 * pending in SCNExecutorService, returns it to its origin and updates the executor. initialize
 * must run before any event is executed, as it builds the thread pool and the two connection
 * pools.
 */
package com.adventnet.wms.servercommon.components.scn.als.nfe;

import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the events to their app servers (WCP request scn/servicecb, pool scn-appserver) and
 * their outcomes back to where they came from: this ALS server's own listener for the events it
 * sent itself, else the source server (data message to context scn/response, pool
 * scn-response).
 */
public class SCNDispatcher {

    private static final Logger LOGGER = Logger.getLogger(SCNDispatcher.class.getName());
    /**
     * Five fixed threads with an unbounded queue, so execute never rejects a task while the pool
     * is up. The field is null until initialize and again after shutDown, when execute fails.
     */
    private static ThreadPoolExecutor pool;
    private static volatile long timeOut = 60000;

    public static synchronized void initialize() {
        if (pool == null) {
            // The null check keeps a single executor across repeated calls; the connection pools
            // are created on every call.
            pool = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }
        new WCPConnPoolConfig("scn-appserver", DC.getServertype(), "appserver", null).setContext("scn/servicecb").create();
        new WCPConnPoolConfig("scn-response", DC.getServertype(), "source", null).setContext("scn/response").create();
    }

    /**
     * How long an app server may take to answer, in ms; the timeout monitor answers 408 after
     * 30 s in any case.
     */
    public static void setTimeOut(long timeOutMillis) {
        timeOut = timeOutMillis;
    }

    public static synchronized void shutDown() {
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    static void execute(Runnable task) {
        pool.execute(task);
    }

    static void dispatch(WMSServiceCBEvent event) {
        WCPRequest request = new WCPRequest("scn/servicecb");
        request.addHeader("nfid", event.getALSNfid());
        // The request takes seconds: 60000 ms gives 60, and anything below 1000 ms gives 0.
        request.setTimeOut((int) (timeOut / 1000));
        request.setData(event.toString());
        StatsDB.addData("als_nfe_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), DC.getServertype(), DC.getCluster(), event.getOpr(), event.getAppServerIp(), 1);
        try {
            WCPDispatcher.sendRequest("scn-appserver", event.getAppServerIp(), request, new WCPResponseCBListener() {
                public void onResponse(WCPRequest req, WCPResponse res) {
                    // A successful reply is always recorded as 200 with the app server's data.
                    answered(event, "200", res.getResponseData());
                }

                public void onError(WCPRequest req, WCPResponse res) {
                    answered(event, String.valueOf(res.getResponseCode()), res.getResponseStr());
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SCN --> dispatch failed, app server " + event.getAppServerIp(), e);
            // A send that throws is answered at once with 400 and the exception's text, so the
            // event does not wait for the timeout monitor.
            answered(event, "400", String.valueOf(e));
        }
    }

    /**
     * The app server's answer, unless the timeout monitor has answered the event already.
     */
    private static void answered(WMSServiceCBEvent event, String code, String data) {
        // The pending check makes the first outcome win: a late reply after the timeout, or a
        // second callback, is dropped here.
        if (!SCNExecutorService.isPendingResponse(event.getALSNfid())) {
            return;
        }
        event.setResponseCode(code);
        event.setResponseData(data);
        dispatchCBResponse(event);
        SCNExecutorService.updateResponse(event.getPrd(), event.getALSNfid(), event.getAppServerIp(), code);
        StatsDB.addData("als_scn_response", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), code, DC.getServertype(), DC.getCluster(), event.getOpr(), event.getSourceIP(), "dispatcher", event.getAppServerIp(), 1);
    }

    /**
     * Takes the event's outcome to its origin, when the origin asked for one.
     */
    public static void dispatchCBResponse(WMSServiceCBEvent event) {
        try {
            // A null source nfid together with this server as the source marks an event raised on
            // this ALS server itself. Such an event goes to the local manager whether or not a
            // response was asked for; any other event is returned over WCP only when response is
            // enabled.
            if (event.getNfid() == null && SCNDistributionManager.getServerIp().equals(event.getSourceIP())) {
                ServiceCBNotificationManager.handleResponse(event);
            } else if (event.isResponseEnabled()) {
                WCPDispatcher.sendData("scn-response", event.getSourceIP(), 1, event.toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SCN --> outcome not sent back to " + event.getSourceIP(), e);
        }
    }
}
