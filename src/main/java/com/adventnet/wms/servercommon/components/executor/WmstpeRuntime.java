/*
 * Serves admin requests that read or tune named thread pool executors held in an inventory, and
 * returns a Hashtable of string results. The "tpe" parameter picks the inventory. "zoho" sends the
 * whole request to loadDataFromZohoPkg, which runs the same logic against the inventory class in
 * the com.zoho package, and any other value uses the inventory class in this package. Without
 * "name", "opr" chooses backlog, per-pool or overall stats. With a name the inventory knows, it
 * shows that pool's stats, or blocks, unblocks, updates or drains it.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WmstpeRuntime extends WmsRuntime {

    private Logger logger = Logger.getLogger(WmstpeRuntime.class.getName());

    @Override
    @SuppressWarnings("unchecked")
    public Hashtable getInfo(Hashtable params) {
        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        String tpeType = (String) params.get("tpe");
        // The zoho path returns directly, so none of the logic below runs for it.
        if ("zoho".equals(tpeType)){
            return loadDataFromZohoPkg(params);
        }
        try {
            String opr = (String) params.get("opr");
            String name = (String) params.get("name");
            if(name == null) {
                // With no name, opr must be present. A null opr throws here and the catch returns
                // the exception text, while an unknown opr returns an empty table.
                if(opr.equals("bkl")) {
                    returnHash = WMSThreadPoolExecutorInventory.getBacklogStats();
                }else if(opr.equals("ds")) {
                    returnHash = WMSThreadPoolExecutorInventory.getStats();
                }else if(opr.equals("ts")) {
                    returnHash = WMSThreadPoolExecutorInventory.getOverAllStats();
                }
            } else {
                // Names unknown to the inventory are rejected first, so each branch below runs
                // only for a registered name.
                if(WMSThreadPoolExecutorInventory.isPresent(name)) {
                    // Stays true when update gets none of the size keys and no time, so that case
                    // reports "Successfully Updated".
                    Boolean status = true;

                    // Here a null opr is allowed and means stats for this one pool. An opr that
                    // matches none of the branches leaves the table empty.
                    if(opr == null) {
                        returnHash = WMSThreadPoolExecutorInventory.getStats(name);
                    }else if(opr.equals("block")) {
                        WMSThreadPoolExecutorInventory.block(name);
                        returnHash.put("result", "Successfully Blocked");
                    } else if(opr.equals("unblock")) {
                        WMSThreadPoolExecutorInventory.unblock(name);
                        returnHash.put("result", "Successfully Unblocked");
                    } else if(opr.equals("update")) {
                        // Only the first matching size change is applied, in this order:
                        // maxqueuelimit, core with max together, core alone, then max alone. For
                        // example, maxqueuelimit=100 together with core=4 changes only the queue
                        // limit.
                        if (params.get("maxqueuelimit") != null) {
                            status = WMSThreadPoolExecutorInventory.setMaxQueueLimit(name, Integer.parseInt(params.get("maxqueuelimit").toString()));
                        } else if (params.get("core") != null && params.get("max") != null) {
                            status = WMSThreadPoolExecutorInventory.setPoolSize(name, Integer.parseInt(params.get("core").toString()), Integer.parseInt(params.get("max").toString()));
                        } else if (params.get("core") != null) {
                            status = WMSThreadPoolExecutorInventory.setCorePoolSize(name, Integer.parseInt(params.get("core").toString()));
                        } else if (params.get("max") != null) {
                            status = WMSThreadPoolExecutorInventory.setMaximumPoolSize(name, Integer.parseInt(params.get("max").toString()));
                        }

                        String time = (String) params.get("time");
                        // The keep-alive is applied in addition to any size change, and its status
                        // overwrites the earlier one. With core=4, max=8 and time=60000, the pool
                        // size is set first, then a keep-alive of 60000 ms, and "result" reflects
                        // only the keep-alive call. A non-numeric time throws after the size
                        // change has already been made, and is reported through the catch.
                        if (time != null) {
                            long keepAliveTime = Long.parseLong(time);
                            status = WMSThreadPoolExecutorInventory.setKeepAliveTime(name, keepAliveTime, TimeUnit.MILLISECONDS);
                        }

                        if (status) {
                            returnHash.put("result", "Successfully Updated");
                        } else {
                            returnHash.put("result", "Failed");
                        }
                    } else if(opr.equals("drain")) {
                        WMSThreadPoolExecutorInventory.clearQueue(name);
                        returnHash.put("result", "Drained Successfully");
                    }
                } else {
                    returnHash.put("result", "Invalid WMSThreadPoolExecutor Name");
                }
            }

        } catch (Exception e) {
            // Parse failures and inventory errors end here, with the exception message (or the
            // exception itself when it has none) returned under "result".
            returnHash.put("result", e.getMessage() != null ? e.getMessage() : e.toString());
            logger.log(Level.SEVERE, "MG_ERR WmstpeRuntime Exception ",e );
        }
        return returnHash;
    }

    /**
     * Does the same work as the non-zoho part of getInfo, but calls the inventory class in the
     * com.zoho package. The same opr and name rules, update precedence, keep-alive override and
     * error reporting apply.
     */
    public Hashtable<String, String> loadDataFromZohoPkg(Hashtable params) {
        Hashtable<String, String> returnHash = new Hashtable<String, String>();
        try {
            String opr = (String) params.get("opr");
            String name = (String) params.get("name");
            if (name == null) {
                if (opr.equals("bkl")) {
                    returnHash = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.getBacklogStats();
                } else if (opr.equals("ds")) {
                    returnHash = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.getStats();
                } else if (opr.equals("ts")) {
                    returnHash = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.getOverAllStats();
                }
            } else {
                if (com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.isPresent(name)) {
                    Boolean status = true;

                    if (opr == null) {
                        returnHash = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.getStats(name);
                    } else if (opr.equals("block")) {
                        com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.block(name);
                        returnHash.put("result", "Successfully Blocked");
                    } else if (opr.equals("unblock")) {
                        com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.unblock(name);
                        returnHash.put("result", "Successfully Unblocked");
                    } else if (opr.equals("update")) {
                        if (params.get("maxqueuelimit") != null) {
                            status = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.setMaxQueueLimit(name, Integer.parseInt(params.get("maxqueuelimit").toString()));
                        } else if (params.get("core") != null && params.get("max") != null) {
                            status = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.setPoolSize(name, Integer.parseInt(params.get("core").toString()), Integer.parseInt(params.get("max").toString()));
                        } else if (params.get("core") != null) {
                            status = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.setCorePoolSize(name, Integer.parseInt(params.get("core").toString()));
                        } else if (params.get("max") != null) {
                            status = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.setMaximumPoolSize(name, Integer.parseInt(params.get("max").toString()));
                        }

                        String time = (String) params.get("time");
                        // As in getInfo, a time value is applied after any size change, and its
                        // status replaces the earlier one.
                        if (time != null) {
                            long keepAliveTime = Long.parseLong(time);
                            status = com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.setKeepAliveTime(name, keepAliveTime, TimeUnit.MILLISECONDS);
                        }

                        if (status) {
                            returnHash.put("result", "Successfully Updated");
                        } else {
                            returnHash.put("result", "Failed");
                        }
                    } else if (opr.equals("drain")) {
                        com.zoho.wms.servercommon.components.executor.WMSThreadPoolExecutorInventory.clearQueue(name);
                        returnHash.put("result", "Drained Successfully");
                    }
                } else {
                    returnHash.put("result", "Invalid WMSThreadPoolExecutor Name");
                }
            }

        } catch (Exception e) {
            returnHash.put("result", e.getMessage() != null ? e.getMessage() : e.toString());
            logger.log(Level.SEVERE, "MG_ERR WmstpeRuntime Exception ", e);
        }
        return returnHash;
    }
}
