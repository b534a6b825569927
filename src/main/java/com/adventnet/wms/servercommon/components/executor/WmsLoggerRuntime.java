/*
 * Serves an admin request that manages the per-day Cassandra log tables through the default
 * session of WMSLogDatastaxManager, and answers with a Hashtable whose "Status" key carries the
 * outcome. The caller's "_role" must contain "admin". After that, "opr" picks one of four paths: a
 * session check, creating tables for a span of days, dropping one named table, or listing tables
 * through CassandraUtil. Each path looks the session up again and stops with "Session Not
 * Initialised" when it is null. Day tables are named "wmslog_day" followed by the number of whole
 * days since the epoch.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxSession;
import com.adventnet.wms.servercommon.components.logging.WMSLogDatastaxManager;
import com.adventnet.wms.servercommon.components.logging.util.CassandraUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.datastax.driver.core.RegularStatement;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WmsLoggerRuntime extends WmsRuntime {
    private static Logger logger = Logger.getLogger(WmsLoggerRuntime.class.getName());


    @Override
    public Hashtable getInfo(Hashtable params) {
        Hashtable returnHash = new Hashtable();

        String role = (String) params.get("_role");
        // Any role string that contains "admin" as a substring passes this gate.
        if (!(role.contains("admin"))) {
            returnHash.put("Status", "You are not authorised to do this operation");
            return returnHash;
        }

        String opr = (String) params.get("opr");
        // A null or empty opr becomes "default". That value matches no case label, so it runs the
        // default branch, as any unknown opr would.
        if (CommonUtil.isEmpty(opr)) {
            opr = "default";
        }

        try {
            switch (opr) {
                // Although it is listed first, default runs only when no case label matches. It
                // only reports whether the session exists and changes nothing.
                default:
                    if (WMSLogDatastaxManager.getDefaultSession() == null) {
                        returnHash.put("Status", "Session Not Initialised");
                        return returnHash;
                    }

                    returnHash.put("Status", "Session initiated");

                    break;

                case "create":
                    int days = 0;

                    try {
                        days = Integer.parseInt((String) params.get("days"));

                        // Parsed values outside 0..30 are reset to 1. A missing or non-numeric
                        // value ends the request with "Invalid Days" instead.
                        if (days < 0 || days >= 31) {
                            days = 1;
                        }
                    } catch (Exception e) {
                        returnHash.put("Status", "Invalid Days");
                        return returnHash;
                    }

                    try {
                        String cfname = "";
                        // Counts whole days since the epoch in UTC. With days = 3 and startDay =
                        // D, the loop creates wmslog_dayD, wmslog_dayD+1 and wmslog_dayD+2, and
                        // End Day reports D+2. With days = 0 nothing is created and End Day
                        // reports D-1.
                        long startDay = System.currentTimeMillis() / 86400000;
                        long endDay = startDay + days;

                        DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();

                        if (session == null) {
                            returnHash.put("Status", "Session Not Initialised");
                            return returnHash;
                        }

                        RegularStatement statement = null;

                        for (long date = startDay; date < endDay; date++) {
                            cfname = "wmslog_day" + date;
                            statement = CassandraUtil.createWMSLogTableStatement("WMSLOG", cfname);
                            // Tables are created one day at a time. An exception on any day stops
                            // the loop and returns the error status, and nothing here undoes the
                            // days already handled.
                            CassandraUtil.createUniqueTable(cfname, session, statement);
                        }

                        returnHash.put("Status", "Table created for " + days + " Day(s)");
                        returnHash.put("Start Day", startDay);
                        returnHash.put("End Day", endDay - 1);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "WMSLOG --> Error while creating Table(s)", e);
                        returnHash.put("Status", "Error while creating table(s)");
                        return returnHash;
                    }

                    break;

                case "delete":
                    try {
                        String cfname = (String) params.get("cfname");

                        if (CommonUtil.isEmpty(cfname)) {
                            returnHash.put("Status", "Enter cfname");
                            return returnHash;
                        }

                        // Only names with the wmslog_day prefix can be dropped, which limits this
                        // path to the day tables.
                        if (!CommonUtil.isEmpty(cfname) && !cfname.startsWith("wmslog_day")) {
                            returnHash.put("Status", "Enter valid cfname, should start with wmslog_day");
                            return returnHash;
                        }

                        DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
                        if (session == null) {
                            returnHash.put("Status", "Session Not Initialised");
                            return returnHash;
                        }

                        RegularStatement statement = CassandraUtil.deleteTableStatement("WMSLOG", cfname);
                        CassandraUtil.deleteTable(cfname, session, statement);

                        returnHash.put("Status", "Table " + cfname + " deleted successfully");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "WMSLOG --> Error while deleting table", e);
                        returnHash.put("Status", "Error while deleting tables");
                        return returnHash;
                    }

                    break;

                case "gettables":
                    int tableRequired = 15;

                    try {
                        // Unlike create, a missing, non-numeric or out-of-range value here
                        // silently falls back to 15, and 0 is accepted.
                        tableRequired = Integer.parseInt((String) params.get("days"));
                        if (tableRequired < 0 || tableRequired >= 31) {
                            tableRequired = 15;
                        }
                    } catch (Exception e) {
                        tableRequired = 15;
                    }

                    DatastaxSession session = WMSLogDatastaxManager.getDefaultSession();
                    if (session == null) {
                        returnHash.put("Status", "Session Not Initialised");
                        return returnHash;
                    }

                    // The whole response is replaced by what getTablesList returns, so this path
                    // adds no Status key of its own on success.
                    returnHash = CassandraUtil.getTablesList(session, tableRequired);

                    break;
            }
        } catch (Exception e) {
            // Errors that no case handles itself are logged here, and whatever response was built
            // so far is returned, possibly empty.
            logger.log(Level.SEVERE, "WMSLOG --> Error while processing cf create request", e);
        }

        return returnHash;
    }

}
