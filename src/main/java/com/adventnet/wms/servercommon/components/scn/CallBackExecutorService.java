/*
 * Sets everything up once under a lock: the stats key definitions, the servicecb pool towards
 * alsserver servers of the given cluster, the listener for answers, and the timeout listener.
 * close shuts the executor and the timeout listener and clears the flag, so initialize can run
 * again.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPConnPoolConfig;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * The source side of service callbacks: events of the engines go to the ALS cluster over pool
 * servicecb, and the ALS's later answers (data messages to context scn/response) reach their
 * engines.
 */
public class CallBackExecutorService {

    private static final Logger LOGGER = Logger.getLogger(CallBackExecutorService.class.getName());
    /**
     * Volatile so that isInitialized reads it without the lock.
     */
    private static volatile boolean initialized;

    public static synchronized boolean initialize(String alsCluster) throws Exception {
        // A repeat call returns true without doing anything, even when it names another ALS
        // cluster.
        if (initialized) {
            return true;
        }
        Hashtable<String, String> defs = new Hashtable<>();
        defs.put("nfe_in_stats", "[[qos,qos_scn,,nfe_in_stats,false],[api,prd,category,listener,servertype,cluster,opr],[],[count]]");
        defs.put("nfe_out_stats", "[[qos,qos_scn,,nfe_out_stats,false],[api,prd,category,listener,servertype,cluster,opr],[],[appserverip,count]]");
        defs.put("scn_response", "[[qos,qos_scn,,scn_response,false],[api,prd,category,listener,response,servertype,cluster,opr],[],[appserverip,count]]");
        // StatsDB is started only when the definitions load.
        if (StatsConf.loadStatsKeyDef(defs)) {
            StatsDB.initialize();
        }
        new WCPConnPoolConfig("servicecb", DC.getServertype(), "alsserver", alsCluster).setContext("scn/response").enableAR(true).setClientAsNIO().create();
        // Each data message body is parsed as a WMSServiceCBEvent; the message type is ignored.
        WCPSessionManager.registerListener("scn/response", (ip, type, data) -> NotificationExecutorService.updateResponse(new WMSServiceCBEvent(data)));
        NotificationTimeOutListener.initialize();
        // Set last, so a call that throws partway leaves it false and a later call runs again.
        initialized = true;
        LOGGER.info("CallBackExecutorService--> initialized towards ALS cluster " + alsCluster);
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void close() {
        NotificationExecutorService.close();
        NotificationTimeOutListener.close();
        initialized = false;
    }
}
