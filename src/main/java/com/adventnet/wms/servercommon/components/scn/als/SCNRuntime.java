/*
 * Exposes SCN maintenance through the WmsRuntime hooks. endOfDay prunes old subscriber details.
 * getInfo reads an operation from the params table and returns a Hashtable of data or status
 * strings. The opr value selects update, view, dropqueue, reset or debug. Without opr,
 * delete=cache wipes subscriber details; otherwise a snapshot of connection and subscriber data is
 * returned, but only once ServiceCBNotificationManager is initialised. Any exception is logged and
 * its message is stored under "result".
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.servercommon.components.scn.CallBackExecutorService;
import com.adventnet.wms.servercommon.components.scn.NotificationExecutorService;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNRuntime extends WmsRuntime{

    private static Logger logger = Logger.getLogger(SCNRuntime.class.getName());
    @Override
    protected void endOfDay(String s) {
        SCNSubscriberInfo.removeOldSubscriberDetails();
    }

    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable result = new Hashtable();
        try {
            Hashtable redisData = new Hashtable();
            Hashtable wcpconnectioncache = new Hashtable();
            logger.info(" WCPNERuntime params " + params);
            // opr is checked before delete, and matching is case-sensitive. An opr value that
            // matches no branch returns an empty table.
            String opr = (String)params.get("opr");
            if (opr != null){
                if (opr.equals("update")) {
                    String daysValue = (String)params.get("days");
                    if (daysValue != null){
                        // days must parse as an int, or the NumberFormatException is caught below.
                        // If days is missing, nothing is added and the result is empty.
                        int days = Integer.parseInt(daysValue);
                        SCNSubscriberInfo.setThresholdInterval(days);
                        result.put("status", "Updated successfully");
                    }
                }
                else if(opr.equals("view")) {
                    String prd = (String)params.get("prd");
                    String ip = (String)params.get("ip");
                    String poolName = (String)params.get("poolname");
                    // view needs prd, ip and poolname together; if any one is missing the command
                    // is rejected.
                    if (prd != null && ip != null && poolName != null){
                        result.put("redis data",WCPConnectionInfo.getALSIPDetails(prd,ip,poolName));
                    }else{
                        result.put("Status", "Invalid command");
                    }
                }else if (opr.equals("dropqueue")){
                    String prd = (String)params.get("prd");
                    String category = (String)params.get("category");
                    String listener = (String)params.get("listener");
                    boolean status=false;
                    if (prd != null && category != null && listener != null){
                        // The notification executor is used when CallBackExecutorService is
                        // initialised, and SCNExecutorService otherwise.
                        if (CallBackExecutorService.isInitialized()){
                            status = NotificationExecutorService.dropDispatchQueue(category, listener, prd);
                        }else {
                            // SCNExecutorService takes a combined key: category "chat" and
                            // listener "msg" become "chat.msg". The other path takes the two
                            // values separately.
                            status = SCNExecutorService.dropDispatchQueue(prd, category + "." + listener);
                        }
                        if (status){
                            result.put("Status", "Dropped Successfully");
                        }else{
                            result.put("Status", "Invalid data");
                        }
                    }else {
                        result.put("Status", "Invalid command");
                    }
                }else if ("reset".equals(opr)){
                    String prd = (String)params.get("prd");
                    String category = (String)params.get("category");
                    String listener = (String)params.get("listener");
                    boolean status=false;
                    if (prd != null && category != null && listener != null){
                        if (CallBackExecutorService.isInitialized()){
                            status = NotificationExecutorService.resetEngine(category, listener);
                        }else {
                            status = SCNExecutorService.resetEngine(prd, category,listener);
                        }
                        if (status){
                            result.put("Status", "Engine Reset Completed");
                        }else{
                            result.put("Status", "Invalid data");
                        }
                    }else {
                        result.put("Status", "Invalid command");
                    }
                }else if ("debug".equals(opr)){
                    String prd = (String)params.get("prd");
                    String category = (String)params.get("category");
                    String listener = (String)params.get("listener");
                    if (prd != null && category != null && listener != null){
                        // If the manager is not initialised nothing is added, so even a complete
                        // debug request returns an empty table.
                        if (ServiceCBNotificationManager.isInitialised()) {
                            HashMap<String, Integer> data = SCNExecutorService.getIPSummary(prd, category,listener);
                            if (data != null) {
                                result.put("Status", data);
                            } else {
                                result.put("Status", "Invalid data");
                            }
                        }
                    }else {
                        result.put("Status", "Invalid command");
                    }
                }
            }else if(params.containsKey("delete")){
                // Only the exact value "cache" clears the subscriber details.
                String delete = (String)params.get("delete");
                if ("cache".equals(delete)){
                    SCNSubscriberInfo.deleteALLSubscriberDetails();
                    result.put("Status", "Deleted Successfully");
                }else {
                    result.put("Status", "Invalid command");
                }
            } else if (ServiceCBNotificationManager.isInitialised()){
                Map wcpConnDetails = WCPConnectionInfo.getALLConnnnectionDetails();
                // A null result is replaced with an empty map, so the "all" entry is always
                // present.
                wcpConnDetails = (wcpConnDetails!=null ? wcpConnDetails : new HashMap());
                redisData.put("all", wcpConnDetails);
                wcpconnectioncache.put("all", WCPConnectionInfo.getCacheConnectionDetails());
                result.put("inmemory cache data", wcpconnectioncache);
                result.put(" redis data", redisData);
                result.put("nfe data",SCNSubscriberInfo.getALLSubscriberDetails());
            }else {
                result.put("Status", "ServiceCBNotificationManager is not initialized");
            }
            logger.info(" WCPNERuntime result " + result);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in SCNRuntime ", e);
            result.put("result", e.getMessage());
        }
        return result;
    }
}
