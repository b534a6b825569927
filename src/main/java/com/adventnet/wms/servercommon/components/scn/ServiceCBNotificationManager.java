/*
 * Manages service callback notifications through static state shared by all callers. initialise
 * brings up stats, the Redis handler, connection and subscriber info, then the executor, timeout
 * monitor and dispatcher, and only then sets isInitialised. sendCBEvent requires that flag, stamps
 * the event and routes it either to another server over WCPDispatcher or to the local
 * SCNExecutorService. Listeners are registered by category and listener name, with an optional
 * default listener. Responses reach them through handleResponse, and preProcess lets them accept
 * or reject an event. In both cases the lookup key is event.getEngine().
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.CallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.DefaultCallBackListener;
import com.adventnet.wms.servercommon.components.scn.als.SCBRedisHandler;
import com.adventnet.wms.servercommon.components.scn.als.SCNDistributionManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNSubscriberInfo;
import com.adventnet.wms.servercommon.components.scn.als.WCPConnectionInfo;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNEngine;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNTimeOutMonitor;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This class is to manage service callback
 */

public class ServiceCBNotificationManager{

    private static Logger logger = Logger.getLogger(ServiceCBNotificationManager.class.getName());

    /**
     * Keyed by category + "." + listener. Registering the same pair again replaces the earlier
     * listener.
     */
    private static ConcurrentHashMap<String, CallBackListener> listenerMap = new ConcurrentHashMap<String, CallBackListener>();

    /**
     * Fallback for handleResponse and preProcess when no keyed listener matches. It stays null
     * until registerDefaultListener is called.
     */
    private static DefaultCallBackListener defaultListener =null;

    /**
     * Becomes true only at the end of a fully successful initialise and is never reset in this
     * class.
     */
    private static boolean isInitialised = false;
    /**
     * This method is used to initialize the ServiceCBNotificationManager.
     * <p>In case of exception, it will show SEVERE level logs and rethrow the exception</p>
     *
     * @param handler
     * @throws Exception
     */
    public static boolean initialise(SCBRedisHandler handler) throws Exception{
        try {
            initInfluxStatsConf();
            SCBRedisUtil.initialize(handler);
            WCPConnectionInfo.initialise();
            SCNSubscriberInfo.initialise();
            // Subscribers are read only after SCNSubscriberInfo.initialise. Each one is registered
            // with SCNExecutorService before that service's own initialise call.
            List<CallBackSubscriber> subscriberList = SCNSubscriberInfo.getALLSubscriberDetails();
            for(CallBackSubscriber subscriber:subscriberList){
                SCNExecutorService.registerIP(subscriber);
            }
            SCNExecutorService.initialise();
            SCNTimeOutMonitor.initialize();
            SCNDispatcher.initialize();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("ServiceCBNotificationManager is initialized");
            }
            isInitialised=true;
            return true;
        }catch(Exception e){
            logger.log(Level.SEVERE,"CB_ERR -->  Unable to initialise  ServiceCBNotificationManager ",e);
            // Rethrown after logging, so isInitialised stays false and the caller sees the
            // failure. Steps that already completed are not undone.
            throw e;
        }
    }

    public static void registerListener(CallBackListener listener){
        // A response lookup finds this listener only when event.getEngine() equals this exact
        // category.listener string.
        listenerMap.put(listener.getCategory() + "." + listener.getListener(), listener);
    }

    public static void registerDefaultListener(DefaultCallBackListener listener){
        // Replaces any earlier default; passing null removes the fallback.
        defaultListener = listener;
    }
    /**
     * sendCBEvent is a method which sends the WMSServiceCBEvent to the internal ALS.
     *
     * @param event
     * @return nfid
     * @throws Exception
     */
    public static String sendCBEvent(WMSServiceCBEvent event) throws Exception{
        if (!isInitialised){
            throw new Exception("ServiceCBNotificationManager is not initialized");
        }
        String nfid = null;
        try {
            event.setSourceIP(SCNDistributionManager.getServerIp());
            event.setSourceCluster(DC.getCluster());
            event.setRetryCount("1");
            // A response is requested only when something can receive it: either a listener keyed
            // on getEngine() or any default listener.
            if (listenerMap.containsKey(event.getEngine()) || defaultListener != null){
                event.enableResponse();
            }
            nfid = SCNEngine.geNfid();
            event.setALSNfid(nfid);
            // The event's SCN key is mapped to its owning server. If that server differs from this
            // one, the serialized event is sent with the "scn-isc" identifier; otherwise it goes
            // to the local executor.
            String serverip = SCNDistributionManager.getServer(event.getSCNRkey());
            if (!SCNDistributionManager.getServerIp().equals(serverip)){
                WCPDispatcher.sendData("scn-isc",serverip,1, HttpDataWraper.getString(event));
            }else{
                SCNExecutorService.sendCBNotification(event);
            }
        } catch (WMSException e) {
            // A WMSException marks the event with code "501", records it in als_scn_response and
            // passes it to the response listener. nfid keeps whatever value it had, so it is
            // returned if it was assigned before the failure.
            event.setResponseCode("501");
            StatsDB.addData("als_scn_response",event.getAPIName(), event.getPrd(), event.getCategory(),  event.getListener(), event.getResponseCode(), DC.getServertype(), DC.getCluster(),event.getOpr(),event.getSourceIP(),"SCNManager",event.getAppServerIp(),1);
            handleResponse(event);
        } catch (Exception e) {
            // Other failures are only logged, and no listener is told about them.
            logger.log(Level.SEVERE,"CB_ERR --> Unable to send service cb category "+event.getCategory() +" listener = "+ event.getListener()+" prd = "+ event.getPrd(),e);
            nfid = null;
        }
        // Null when the event could not be sent.
        return nfid;
    }

    public static void updateResponse(WMSServiceCBEvent event){
        try {
            // Reports the response code back to the executor, identified by product, ALS nfid and
            // app server IP. Errors are logged rather than thrown.
            SCNExecutorService.updateResponse(event.getPrd(),event.getALSNfid(),event.getAppServerIp(),event.getResponseCode());
        }catch (Exception e){
            logger.log(Level.SEVERE,"CB_ERR -->  Unable to update response to nfe cb category "+event.getCategory() +" listener = "+ event.getListener()+" prd = "+ event.getPrd(),e);
        }
    }
    /**
     * handleResponse is a method which sends the response of ALS to the registered listener
     *
     * @param event
     *
     */
    public static void handleResponse(WMSServiceCBEvent event) {
        try {
            // A keyed listener takes precedence over the default. If neither exists, the event is
            // dropped without notice.
            CallBackListener listener = listenerMap.get(event.getEngine());
            if (listener != null){
                listener.handleResponse(event);
            }else if (defaultListener != null ){
                defaultListener.handleResponse( event);
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"CB_ERR --> Exception in handling response to nfe cb category "+event.getCategory() +" listener = "+ event.getListener()+" prd = "+ event.getPrd(),e);
        }
    }

    public static boolean preProcess(WMSServiceCBEvent event) {
        try {
            // Returns the listener's answer, or false if it throws. With no listener of either
            // kind the method falls through to true, so events pass by default.
            CallBackListener listener = listenerMap.get(event.getEngine());
            if (listener != null) {
                return listener.preProcess(event);
            } else if (defaultListener != null) {
                return  defaultListener.preProcess(event);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "CB_ERR --> Exception in pre processing to nfe cb category " + event.getCategory() + " listener = " + event.getListener() + " prd = " + event.getPrd(), e);
            return false;
        }
        return true;

    }
    public static void setDefaultTimeOut(long timeOut){
        SCNDispatcher.setTimeOut(timeOut);
    }

    private static void initInfluxStatsConf(){
        Hashtable<String, String> statsDefs = new Hashtable<String, String>();
        // Each entry maps a measurement name to a definition string read by
        // StatsConf.loadStatsKeyDef. For als_scn_response, sendCBEvent passes its ten tag values
        // in the listed order: api, prd, category, listener, response, servertype, cluster, opr,
        // sourceip and module ("SCNManager"). These are followed by appserverip and a count of 1.
        statsDefs.put("scn_subscriber_info", "[[\"qos\",\"qos_scn\",\"\",\"scn_subscriber_info\",false],[\"api\",\"prd\",\"category\",\"listener\",\"operation\",\"servertype\",\"cluster\"],[\"appserverip\"],[\"count\"]]");
        statsDefs.put("als_nfe_in_stats", "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_in_stats\",false],[\"api\",\"prd\",\"category\",\"listener\",\"servertype\",\"cluster\",\"opr\"],[],[\"count\"]]");
        statsDefs.put("als_nfe_out_stats", "[[\"qos\",\"qos_scn\",\"\",\"als_nfe_out_stats\",false],[\"api\",\"prd\",\"category\",\"listener\",\"servertype\",\"cluster\",\"opr\"],[\"appserverip\"],[\"count\"]]");
        statsDefs.put("als_scn_response", "[[\"qos\",\"qos_scn\",\"\",\"als_scn_response\",false],[\"api\",\"prd\",\"category\",\"listener\",\"response\",\"servertype\",\"cluster\",\"opr\",\"sourceip\",\"module\"],[\"appserverip\"],[\"count\"]]");
        statsDefs.put("scn_bq_stats","[[qos,qos_scn,,scn_bq_stats,true],[servertype,cluster,category,listener,prd,queuetype],[],[size]]");
        statsDefs.put("als_scn_debug","[[\"qos\",\"qos_scn\",\"\",\"als_scn_debug\",false],[\"api\",\"prd\",\"category\",\"listener\",\"servertype\",\"cluster\",\"opr\",\"module\"],[\"appserverip\"],[\"count\"]]");
        // StatsDB is initialised only when the definitions load; a false result is ignored without
        // any error.
        if(StatsConf.loadStatsKeyDef(statsDefs)){
            StatsDB.initialize();
            logger.log(Level.INFO, "[CallBackExecutorService - Influx Stats Initialized!!]");
        }
    }
    /**
     * Collects the distinct listener names for one product and category from the subscriber
     * details of all nodes, in first-seen order. If the list is non-empty, a null prd or category
     * throws NullPointerException.
     */
    public static List<String> getSubscribedListenerMap(String prd,String category){
        List<CallBackSubscriber> subscriberList = SCNSubscriberInfo.getALLSubscriberDetailsFromAllNode();
        List<String> subscribedListenerList =  new ArrayList<String>();
        for (CallBackSubscriber subscriber : subscriberList) {
            if (prd.equals(subscriber.getPrd()) && category.equals(subscriber.getCategory())){
                if (!subscribedListenerList.contains(subscriber.getListener())){
                    subscribedListenerList.add(subscriber.getListener());
                }
            }
        }
        return subscribedListenerList;
    }

    public static boolean isInitialised(){
        return isInitialised;
    }
}
