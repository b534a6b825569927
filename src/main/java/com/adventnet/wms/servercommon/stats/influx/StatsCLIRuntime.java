/*
 * Serves runtime requests about stats by reading "opr" from the parameters and filling a Hashtable
 * of labelled results through StatsDB, StatsDispatchManager and StatsCollector. A missing opr, or
 * "status", reports network, error, dispatcher and collector state. Other values list stat keys,
 * show stored data or values, block and unblock stat keys or read queries identified by stattype
 * and database, update a stat value, list stat types or set the read-query log threshold. An
 * unmatched opr returns an empty table, and any exception becomes an "Error" entry instead of
 * propagating.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatsCLIRuntime extends WmsRuntime
{

    private static final Logger LOGGER = Logger.getLogger(StatsCLIRuntime.class.getName());

    /**
     * Invalid or missing arguments are reported as an entry in the returned table under a label
     * for the operation, so callers always get a table back and read results or messages from it.
     */
    @Override
    public Hashtable getInfo(Hashtable params)
    {
        Hashtable details = new Hashtable();
        try
        {
            String opr = (String) params.get("opr");
            if (opr == null)
            {
                getStatsDBStatus(details);
            }
            else
            {
                switch (opr)
                {
                    case "status":
                        getStatsDBStatus(details);
                        break;

                    case "statkeys":
                        details.put("StatKeys", StatsDB.getStatKeys());
                        break;

                    case "data":
                        // The concatenation turns a missing statkey into the text "null", whereas
                        // the other operations pass null on and check it for emptiness.
                        String statKey = "" + params.get("statkey");
                        details.put("statKey", StatsDB.getStats(statKey));
                        break;

                    case "block":
                        // The value may hold several keys; blockStatkey splits it with
                        // CommonUtil.getList and blocks each one.
                        statKey = (String) params.get("statkey");//This is for block and unblock stats
                        // check statKey to be null (or) empty else continue
                        if (!CommonUtil.isEmpty(statKey))
                        {
                            // The request's _zuid is handed to StatsDB with each key, and StatsDB
                            // writes its own per-key outcome into details.
                            blockStatkey(statKey, (String) params.get("_zuid"), details);
                        }
                        else
                        {
                            details.put("Block stats", "No statsKey provided. Use -sk with comma separated statsKey (if needed) along with -opr key");
                        }
                        break;

                    case "unblock":
                        statKey = (String) params.get("statkey");
                        // check statsKey to be null (or) empty else continue
                        if (!CommonUtil.isEmpty(statKey))
                        {
                            unblockStatKey(statKey, details);
                        }
                        else
                        {
                            details.put("UnBlock stats", "No statsKey provided. Use -sk with comma separated statsKey (if needed) along with -opr key");
                        }
                        break;

                    case "blklist":
                        listBlockedStatsKey(details);
                        break;

                    case "unblockall":
                        clearAllBlockedStatsKey(details);
                        break;

                    case "read_block":
                        String stattype = (String) params.get("stattype");
                        String database = (String) params.get("database");
                        // check stattype and database to be null (or) empty else continue
                        if (!CommonUtil.isEmpty(stattype) && !CommonUtil.isEmpty(database))
                        {
                            blockReadQuery(stattype, database, (String) params.get("_zuid"), details);
                        }
                        else
                        {
                            details.put("Block read query", "No stattype/database provided. Use -st/-db for value");
                        }
                        break;

                    case "read_unblock":
                        stattype = (String) params.get("stattype");
                        database = (String) params.get("database");
                        // check stattype and database to be null (or) empty else continue
                        if (!CommonUtil.isEmpty(stattype) && !CommonUtil.isEmpty(database))
                        {
                            unblockReadQuery(stattype, database, details);
                        }
                        else
                        {
                            details.put("UnBlock read query", "No stattype/database provided. Use -st/-db for value");
                        }
                        break;

                    case "read_blklist":
                        listReadBlockedMap(details);
                        break;

                    case "read_unblockall":
                        clearAllBlockedReadQueries(details);
                        break;

                    case "update":
                        statKey = (String) params.get("statkey");
                        String statValue = (String) params.get("statvalue");
                        // check statKey (or) statValue to be null (or) empty, else continue
                        if (!CommonUtil.isEmpty(statKey) && !CommonUtil.isEmpty(statValue))
                        {
                            // StatsDB.loadInStatsDB writes its own outcome into details, so this
                            // case adds nothing on success.
                            StatsDB.loadInStatsDB(statKey, statValue, details);
                        }
                        else
                        {
                            details.put("Update stats", "-sk -> statKey && -sv -> statValue should not be empty");
                        }
                        break;
                    case "statvalue":
                        statKey = (String) params.get("statkey");
                        // showStatValues does its own emptiness check, so an empty statkey yields
                        // a message instead of values.
                        showStatValues(statKey, details);
                        break;
                    case "liststattypefromdispatcher":
                        details.put("StatType", StatsDispatchManager.listStatTypeFromDispatcher());
                        break;
                    case "readqlogthres":
                        // A new threshold is accepted only from 10 to 60 inclusive, so 5 or "abc"
                        // each leave it unchanged with an error entry. The current value is
                        // reported in every branch after any change, so the reply always shows the
                        // threshold in effect.
                        if (params.containsKey("time"))
                        {
                            try
                            {
                                int time = Integer.parseInt("" + params.get("time"));
                                if (time >= 10 && time <= 60)
                                {
                                    StatsDB.setReadQueryLogThreshold(time);
                                }
                                else
                                {
                                    details.put("Error", "-time should be between 10 and 60");
                                }
                            }
                            catch (Exception e)
                            {
                                details.put("Error", "-time should be between 10 and 60");
                            }
                        }
                        else
                        {
                            details.put("Error", "-time must be provided to set threshold and should be between 10 and 60");
                        }
                        details.put("readqlogthres", StatsDB.getReadQueryLogThreshold() + " secs");
                        break;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "PS --> Something went wrong", e);
            details.put("Error", "Exception occurred");
        }
        return details;
    }

    /**
     * Each listed key gets its own entry; a key whose value is null or empty is reported as "Not
     * defined..." rather than being left out, so every requested key appears in the reply.
     */
    private void showStatValues(String statKeyList, Hashtable details)
    {
        if (!CommonUtil.isEmpty(statKeyList))
        {
            for (String statKey : CommonUtil.getList(statKeyList))
            {
                String statValue = StatsDB.getStatsValue(statKey);
                if (!CommonUtil.isEmpty(statValue))
                {
                    details.put(statKey, statValue);
                }
                else
                {
                    details.put(statKey, "Not defined...");
                }
            }
        }
        else
        {
            details.put("Show statValue", "-sk -> statKey should not be empty");
        }
    }

    /**
     * Collects four status reports under fixed labels. It is used both when opr is missing and for
     * "status", so both give the same reply.
     */
    private static void getStatsDBStatus(Hashtable details)
    {
        details.put("Network Status", StatsDispatchManager.getNetworkStats());
        details.put("Error Details", StatsDispatchManager.getErrorStats());
        details.put("Dispatcher Status", StatsDispatchManager.getDispatcherThreadStatus());
        details.put("Stats Collector", StatsCollector.getStatus());
    }

    /**
     * Empty entries in the list are skipped. The first exception ends the loop: keys blocked
     * before it stay blocked, and the error entry names the whole list as given.
     */
    private static void blockStatkey(String statsKeyList, String zuid, Hashtable<String, String> details)
    {
        try
        {
            for (String statKey : CommonUtil.getList(statsKeyList))
            {
                if (!CommonUtil.isEmpty(statKey))
                {
                    StatsDB.blockStatKey(statKey, zuid, details);
                }
            }

        }
        catch(Exception exception)
        {
            // Element 0 of the stack trace names the method where the exception arose, which need
            // not be this one.
            LOGGER.log(Level.SEVERE, "STATS_ERROR --> "+"Error in "+exception.getStackTrace()[0].getMethodName()+" method with param of statKey -> "+statsKeyList+" :: with exception ", exception);
            details.put("Exception","Cannot add to block stats list while adding : "+statsKeyList);
        }
    }

    /**
     * Reports each key separately; a false result from StatsDB is shown as the key not having been
     * blocked, and empty entries get no line.
     */
    private static void unblockStatKey(String statsKeyList, Hashtable details)
    {
        for (String statKey : CommonUtil.getList(statsKeyList))
        {
            // check statKey is null (or) empty, else go forward
            if (!CommonUtil.isEmpty(statKey))
            {
                if (StatsDB.unblockStatKey(statKey))
                {
                    details.put(statKey, "Unblocked");
                }
                else
                {
                    details.put(statKey, "Stat must be already blocked in order to unblock it");
                }
            }
        }
    }

    /**
     * Each value list is read as the block time in milliseconds at index 0 and the blocker at
     * index 1. "Since" is now minus that time, so a key blocked 90000 ms ago shows a duration of
     * 90 seconds as formatted by WMSUtil. One shared current time is taken before the loop, so all
     * durations are measured from the same instant.
     */
    private static void listBlockedStatsKey(Hashtable details)
    {
        ConcurrentHashMap<String, ArrayList<Object>> statsKeyMap = StatsDB.listBlockStatsKey();
        ConcurrentHashMap<String, ConcurrentHashMap<String, String>> result = new ConcurrentHashMap<>();
        if (statsKeyMap.size() == 0)
        {
            details.put("Block Stats List", "No stats blocked");
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            for (String statKey : statsKeyMap.keySet())
            {
                ArrayList<Object> userDetail = statsKeyMap.get(statKey);
                long blockedTime = (long) userDetail.get(0);
                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();

                map.put("Time", WMSUtil.HumanReadable.getTime(blockedTime));
                map.put("Since", WMSUtil.HumanReadable.getDuration(currentTime - blockedTime));
                map.put("By", (String) userDetail.get(1));
                result.put(statKey, map);
            }
            details.put("Block Stats List", result);
        }
    }

    /**
     * Every key that StatsDB reports as cleared is listed as "Unblocked"; an empty set gives a
     * single "No stats blocked" entry instead.
     */
    private static void clearAllBlockedStatsKey(Hashtable<String, String> details)
    {
        Set<String> blockStatsKey = StatsDB.clearAllBlockStatsKey();
        if (blockStatsKey != null && blockStatsKey.size() == 0)
        {
            details.put("Block Stats List", "No stats blocked");
        }
        else
        {
            for (String statKey : blockStatsKey)
            {
                details.put(statKey, "Unblocked");
            }
        }

    }
    
    /**
     * Failures are logged with both identifiers and reported as a generic entry, so one bad
     * request does not surface as the top-level "Error".
     */
    private static void blockReadQuery(String stattype,String database,String zuid,Hashtable<String,String> details)
    {
        try
        {
            StatsDB.blockReadQuery(stattype, database, zuid, details);
        }
        catch(Exception exception)
        {
            LOGGER.log(Level.SEVERE, "STATS_ERROR --> "+"Error in "+exception.getStackTrace()[0].getMethodName()+" method with param of stattype -> "+stattype+" database -> "+database+" :: with exception ", exception);
            details.put("Exception","Cannot add to block read query");
        }
    }
    
    /**
     * The reply key joins the two identifiers with "#", so stattype "cpu" and database "metrics"
     * give "cpu#metrics".
     */
    private static void unblockReadQuery(String stattype, String database, Hashtable details)
    {
        if(StatsDB.unblockReadQuery(stattype, database))
        {
            details.put(stattype+"#"+database, "Unblocked");
        }
        else
        {
            details.put(stattype+"#"+database, "Stat must be already blocked in order to unblock it");
        }
    }
    
    /**
     * Uses the same time-and-blocker layout and duration arithmetic as listBlockedStatsKey, but
     * for blocked read queries.
     */
    private static void listReadBlockedMap(Hashtable details)
    {
        ConcurrentHashMap<String, ArrayList<Object>> statsKeyMap = StatsDB.listBlockReadQueries();
        ConcurrentHashMap<String, ConcurrentHashMap<String, String>> result = new ConcurrentHashMap<>();
        if(statsKeyMap.isEmpty())
        {
            details.put("Read Blocked List", "No Read Queries Blocked");
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            for(String statKey : statsKeyMap.keySet())
            {
                ArrayList<Object> userDetail = statsKeyMap.get(statKey);
                long blockedTime = (long) userDetail.get(0);
                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
                
                map.put("Time", WMSUtil.HumanReadable.getTime(blockedTime));
                map.put("Since", WMSUtil.HumanReadable.getDuration(currentTime - blockedTime));
                map.put("By", (String) userDetail.get(1));
                result.put(statKey, map);
            }
            details.put("Read Blocked List", result);
        }
    }
    
    /**
     * Every cleared read-query key is reported as "Unblocked"; an empty set gives one "No stats
     * blocked" entry under the read-block label.
     */
    private static void clearAllBlockedReadQueries(Hashtable<String,String>details)
    {
        Set<String> blockStatsKey = StatsDB.clearAllBlockReadQueries();
        if(blockStatsKey.isEmpty())
        {
            details.put("Read Blocked List", "No stats blocked");
        }
        else
        {
            for(String statKey: blockStatsKey)
            {
                details.put(statKey,"Unblocked");
            }
        }
    }

}
