/*
 * Serves admin commands for the task executor. getInfo reads an operation name and optional scope
 * values from a request table. It passes the work to static TaskExecutorService calls that
 * isolate, de-isolate, block, unblock, drain, resize pools or report status, and returns a
 * Hashtable that usually holds a "Status" key. isostats and seqstats turn the service's parallel
 * and sequential isolation maps into nested Hashtables, putting the string "None" in place of an
 * empty section. getInfo reuses them for the isostats, seqstats and bare iso operations, and its
 * only field is the logger, so each call reads fresh data from the service.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WmsRuntime subclass whose getInfo override answers executor commands; isostats and seqstats are
 * public and also called from getInfo.
 */
public class TESRuntime extends WmsRuntime
{
    /**
     * Used only by getInfo, to log a caught exception and each request that carries an opr.
     */
    private Logger logger = Logger.getLogger(TESRuntime.class.getName());

    /**
     * Wraps the service's parallel isolation map under the single key "ParallelIsoStatus", or the
     * string "None" when that map is empty, so callers always find the key present.
     */
    public Hashtable isostats()
    {
        Hashtable returnHash = new Hashtable();

        //parallel isolation status
        Map pimap = TaskExecutorService.getParallelIsolationStatus();

        if(pimap.isEmpty())
        {
            returnHash.put("ParallelIsoStatus","None");
        }
        else
        {
            returnHash.put("ParallelIsoStatus",pimap);
        }
        return returnHash;
    }

    /**
     * Flattens the service's nested map (manager, then engine, then the "auto" and "manual"
     * sub-maps, then seq ID to AtomicLong counter) into Hashtables keyed by manager and engine
     * names. Each engine entry holds "seqids" and, when available, "isolatedQueueStats". The whole
     * result sits under "SequentialIsoStatus", or "None" if the map has no managers.
     */
    public Hashtable seqstats()
    {
        Hashtable returnHash = new Hashtable();

        //sequential isolation status
        Map simap = new HashMap();

        //seqids status from task executor service
        HashMap<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> map = TaskExecutorService.getIsolatedSeqIDs();

        // Queue stats are keyed by the same manager and engine names, so they can be looked up
        // with tmName and teName inside the loop.
        Hashtable<String,Hashtable<String,Hashtable<String,Hashtable<String,String>>>> queueTable = TaskExecutorService.getSequentialIsolationQueueStats();

        for (Map.Entry<String, HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>>> managerEntry : map.entrySet())
        {
            // Built fresh for each manager and filled with one engine table per engine name.
            Hashtable managerTable = new Hashtable<>();
            String tmName = managerEntry.getKey();
            HashMap<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> managerMap = managerEntry.getValue();

            for (Map.Entry<String, HashMap<String, ConcurrentHashMap<String, AtomicLong>>> engineEntry : managerMap.entrySet())
            {
                // Created for each engine, so counts from one engine never mix into another's
                // tables.
                Hashtable seqIDTable = new Hashtable();
                Hashtable autoTable = new Hashtable<>();
                Hashtable manualTable = new Hashtable<>();

                String teName = engineEntry.getKey();
                // Only seq IDs in the "auto" map are walked, so the "manual" map is used only as a
                // membership test for these IDs.
                ConcurrentHashMap<String, AtomicLong> isolatedList = engineEntry.getValue().get("auto");

                //seqids isolated manually
                ConcurrentHashMap<String, AtomicLong> manualIsolatedList = engineEntry.getValue().get("manual");

                for (Map.Entry<String, AtomicLong> isoEntry : isolatedList.entrySet())
                {
                    String seqID = isoEntry.getKey();
                    // An ID in both maps is reported as manual with its counter minus one, and an
                    // auto-only ID keeps its raw counter. For example, counters of 5 for "s1"
                    // (also in manual) and 3 for "s2" give Manual {s1=4} and Auto Detected {s2=3}.
                    if (manualIsolatedList.containsKey(seqID))
                    {
                        manualTable.put(seqID,(isoEntry.getValue().get()-1));
                    }
                    else
                    {
                        autoTable.put(seqID,isoEntry.getValue().get());
                    }
                }

                // Each of the two keys is always written, either holding the table of IDs or
                // "None", so a reader never has to check whether the key is missing.
                if(!autoTable.isEmpty())
                {
                    seqIDTable.put("Auto Detected", autoTable);
                }
                else
                {
                    seqIDTable.put("Auto Detected", "None");
                }

                if(!manualTable.isEmpty())
                {
                    seqIDTable.put("Manual", manualTable);
                }
                else
                {
                    seqIDTable.put("Manual", "None");
                }

                Hashtable engineTable = new Hashtable<>();


                engineTable.put("seqids", seqIDTable);

                // The queue stats for this engine are attached only when the service reported at
                // least one manager's queue stats.
                if (!queueTable.isEmpty())
                {
                    engineTable.put("isolatedQueueStats", queueTable.get(tmName).get(teName));
                }
                managerTable.put(teName, engineTable);
            }
            simap.put(tmName, managerTable);
        }

        // An empty simap means the service returned no managers at all. A manager whose engines
        // have nothing isolated still appears, with "None" entries.
        if(simap.size()==0)
        {
            returnHash.put("SequentialIsoStatus","None");
        }
        else
        {
            returnHash.put("SequentialIsoStatus",simap);
        }

        return returnHash;
    }




    /**
     * Reads every parameter up front so that the finally block can log them whatever branch
     * returns. Scope narrows by which of taskmanager, taskengine and task are present, and an id
     * of comma-separated seq IDs, a prd or an rkey picks a finer target where an operation
     * supports it. Any exception thrown in the switch is logged and the partly filled table is
     * returned, sometimes with no "Status" at all.
     */
    @Override
    public Hashtable getInfo(Hashtable prams) {
        Hashtable returnHash = new Hashtable();
        String opr = (String) prams.get("opr");
        String tmName = (String) prams.get("taskmanager");
        String teName = (String) prams.get("taskengine");
        String taskName = (String) prams.get("task");
        String prd = (String) prams.get("prd");
        String rkey = (String) prams.get("rkey");
        String id = (String) prams.get("id");
        try {
            if (opr == null) {
                returnHash.put("Status", "Invalid Opr");
                return returnHash;
            }
            // Lower-casing makes the opr match the case labels regardless of its case, so
            // "EnableIsolation" and "enableisolation" reach the same branch.
            opr = opr.toLowerCase();
            boolean result = false;
            switch (opr) {
                // With both names the call is scoped to one engine, with only the manager to that
                // manager, and with no manager it is global. A teName without a tmName is ignored
                // and falls to the global call.
                case "enableisolation":
                    if (tmName != null)
                    {
                        if (teName != null)
                        {
                            result = TaskExecutorService.enableIsolation(tmName, teName);
                        }
                        else
                        {
                            result = TaskExecutorService.enableIsolation(tmName);
                        }
                    }
                    else
                    {
                        result = TaskExecutorService.enableIsolation();
                    }
                    if (result)
                    {
                        returnHash.put("Status","Successfully enabled isolation");
                        return returnHash;
                    }
                    else
                    {
                        returnHash.put("Status", "Isolation failed");
                        return returnHash;
                    }

                case "disableisolation":
                    if (tmName != null)
                    {
                        if (teName != null)
                        {
                            result = TaskExecutorService.disableIsolation(tmName, teName);
                        }
                        else
                        {
                            result = TaskExecutorService.disableIsolation(tmName);
                        }
                    }
                    else
                    {
                        result = TaskExecutorService.disableIsolation();
                    }
                    if (result)
                    {
                        returnHash.put("Status","Successfully disabled isolation");
                        return returnHash;
                    }
                    else
                    {
                        returnHash.put("Status", "Isolation failed");
                        return returnHash;
                    }
                // Both names are passed through as given, even when null, and the service's reply
                // is returned as the status.
                case "getseqthreads":
                    returnHash.put("Status", TaskExecutorService.getThreadStatus(tmName,teName));
                    return returnHash;
                case "startseqthreads":
                    returnHash.put("Status", TaskExecutorService.startThreads(tmName,teName, id));
                    return returnHash;
                case "iso":
                    // Each comma-separated ID is isolated on its own and gets its own result key,
                    // so "a,b" yields keys such as "a is isolated" and " unable to  isolate b"
                    // with empty values instead of one "Status".
                    if (id != null)
                    {
                        String[] seqid = id.split(",");
                        for(String sid : seqid)
                        {
                            if (tmName != null)
                            {
                                if (teName != null)
                                {
                                    result = TaskExecutorService.isolate(tmName, teName, sid);
                                }
                                else
                                {
                                    result = TaskExecutorService.isolate(tmName,sid);
                                }
                            }
                            else
                            {
                                result = TaskExecutorService.isolate(sid);
                            }
                            if (true == result)
                            {
                                returnHash.put(sid+" is isolated", "");
                            }
                            else
                            {
                                returnHash.put(" unable to  isolate "+sid, "");
                            }
                        }
                    }
                    else if (prd != null)
                    {
                        if (teName == null)
                        {
                            returnHash.put("Status",TaskExecutorService.isolatePrd(tmName, prd));
                        }
                        else
                        {
                            returnHash.put("Status",TaskExecutorService.isolatePrd(tmName, teName, prd));
                        }
                    }
                    else if (rkey != null)
                    {
                        if (teName == null)
                        {
                            returnHash.put("Status",TaskExecutorService.isolateRkey(tmName,rkey));
                        }
                        else
                        {
                            returnHash.put("Status",TaskExecutorService.isolateRkey(tmName,teName, rkey));
                        }
                    }
                    else if (tmName == null)
                    {
                        //parallel isolation status
                        Map pimap = TaskExecutorService.getParallelIsolationStatus();

                        if(pimap.isEmpty())
                        {
                            returnHash.put("Status","None");
                        }
                        else
                        {
                            returnHash.put("Status",pimap);
                        }

                        //isostats
                        returnHash=isostats();

                        //seqstats
                        returnHash.putAll(seqstats());
                    }
                    else if (teName == null)
                    {
                        returnHash.put("Status", "Invalid TaskEngine");
                    }
                    else if (taskName == null)
                    {
                        returnHash.put("Status",TaskExecutorService.isolateEngine(tmName, teName));
                    }
                    else
                    {
                        returnHash.put("Status",TaskExecutorService.isolateTask(tmName,teName, taskName));
                    }
                    return returnHash;
                case "deiso":
                    // Mirrors the iso branch per ID, with the same scope choice from which names
                    // are present and one result key per seq ID.
                    if (id != null)
                    {
                        String[] seqid = id.split(",");
                        for(String sid : seqid)
                        {
                            if (tmName != null) {
                                if (teName != null)
                                {
                                    result = TaskExecutorService.deisolate(tmName, teName, sid);
                                }
                                else
                                {
                                    result = TaskExecutorService.deisolate(tmName,sid);
                                }
                            }
                            else
                            {
                                result = TaskExecutorService.deisolate(sid);
                            }
                            if (true == result)
                            {
                                returnHash.put(sid+" is deisolated", "");
                            }
                            else
                            {
                                returnHash.put(" unable to  deisolate "+sid, "");
                            }
                        }
                    }
                    else if (prd != null)
                    {
                        if (teName == null)
                        {
                            returnHash.put("Status",TaskExecutorService.deIsolatePrd(tmName, prd));
                        }
                        else
                        {
                            returnHash.put("Status",TaskExecutorService.deIsolatePrd(tmName, teName, prd));
                        }
                    }
                    else if (rkey != null)
                    {
                        if (teName == null)
                        {
                            returnHash.put("Status",TaskExecutorService.deIsolateRkey(tmName,rkey));
                        }
                        else
                        {
                            returnHash.put("Status",TaskExecutorService.deIsolateRkey(tmName,teName, rkey));
                        }
                    }
                    else if (tmName == null) {
                        returnHash.put("Status", "Invalid TaskManager");
                    }
                    else if (teName == null) {
                        returnHash.put("Status", "Invalid TaskEngine");
                    } else if (taskName == null) {
                        returnHash.put("Status", TaskExecutorService.deIsolateEngine(tmName, teName));
                    } else {
                        returnHash.put("Status", TaskExecutorService.deIsolateTask(tmName,teName, taskName));
                    }
                    return returnHash;
                // A thread count is needed only when a manager is named.
                case "set":
                    if(tmName == null)
                    {
                        returnHash.put("Status","Invalid TaskManager");
                    }
                    else {
                        try {
                            // A missing or non-numeric "thread" value makes parseInt throw, and
                            // that is caught right here so the reply is "Invalid Thread Count" and
                            // not the outer handler's bare table. Zero and negative counts get the
                            // same message.
                            int threads = Integer.parseInt((String)prams.get("thread"));
                            if (threads <= 0)
                            {
                                returnHash.put("Status","Invalid Thread Count");
                                return  returnHash;
                            }
                            returnHash.put("Status",TaskExecutorService.setIsolationThreadsCount(tmName,threads));
                        }
                        catch (Exception e)
                        {
                            returnHash.put("Status","Invalid Thread Count");
                            return returnHash;
                        }
                    }
                    return returnHash;
                case "bklg":
                    // An empty stats table is replaced by a readable message instead of being
                    // returned empty.
                    Hashtable queueStats = TaskExecutorService.getBklgQueStats();
                    if(queueStats.size()==0)
                    {
                        returnHash.put("Status","No pending queues found");
                        return  returnHash;
                    }
                    returnHash.put("Status",queueStats);
                    return  returnHash;
                case "isostats":
                    return isostats();
                case "seqstats":
                    return seqstats();
                case "block":
                // A prd or rkey block takes precedence over the name-based scopes and passes all
                // three names through, null or not. prd wins when both are set.
                if (rkey != null || prd != null)
                {
                    if (prd != null)
                    {
                        returnHash.put("Status", TaskExecutorService.blockPrd(tmName, teName, taskName,prd));
                    }
                    else
                    {
                        returnHash.put("Status", TaskExecutorService.blockRkey(tmName, teName, taskName,rkey));
                    }
                }
                else if(tmName==null)
                {
                    Map blmap = TaskExecutorService.getBlockedStatus();
                    if(blmap.isEmpty())
                    {returnHash.put("Status","None");
                    }
                    else
                    {
                        returnHash.put("Status", blmap);
                    }
                }
                else if(teName == null)
                {
                    returnHash.put("Status", TaskExecutorService.blockManager(tmName));
                }
                else if(taskName == null)
                {
                    returnHash.put("Status", TaskExecutorService.blockEngine(tmName, teName));

                }
                else
                {
                    returnHash.put("Status", TaskExecutorService.blockTask(tmName, teName, taskName));
                }
                return returnHash;


                case "unblock":
                // Same precedence as block, except that a missing manager is an error here instead
                // of a status report.
                if (rkey != null || prd != null)
                {
                    if (prd != null)
                    {
                        returnHash.put("Status", TaskExecutorService.unblockPrd(tmName, teName, taskName, prd));
                    }
                    else
                    {
                        returnHash.put("Status", TaskExecutorService.unblockRkey(tmName, teName, taskName, rkey));
                    }
                }
                else if (tmName == null)
                {
                    returnHash.put("Status", "invalid TaskManager");
                }
                else if(teName == null)
                {
                    returnHash.put("Status", TaskExecutorService.unblockManager(tmName));
                }
                else if(taskName == null)
                {
                    returnHash.put("Status", TaskExecutorService.unblockEngine(tmName, teName));

                }
                else
                {
                    returnHash.put("Status", TaskExecutorService.unblockTask(tmName, teName, taskName));
                }
                return returnHash;
                case "drain":
                    // Without an id the whole queue is drained, using the literal "all".
                    if(id == null)
                    {
                        id = "all";
                    }
                    int drainCount = 0;
                    try {
                         // A missing "drainCount" makes parseInt throw as well, so that case also
                         // yields "invalid drain count".
                         drainCount = Integer.parseInt((String) prams.get("drainCount"));
                    }
                    catch (Exception e)
                    {
                        returnHash.put("Status", "invalid drain count");
                        return returnHash;
                    }
                    boolean isIsolation = false;
                    // Only the presence of the "isolation" key matters; its value is never read,
                    // so even an empty value turns isolation draining on.
                    if (prams.containsKey("isolation"))
                    {
                        isIsolation = true;
                    }
                    String res = "";
                    // A task name switches to dropTask, and id and the isolation flag are then
                    // unused.
                    if(taskName != null)
                    {
                        res = TaskExecutorService.dropTask(tmName, teName, taskName, drainCount);
                    }
                    else
                    {
                        res = TaskExecutorService.drainQueue(tmName, teName, id, drainCount, isIsolation);
                    }
                    returnHash.put("Status",res);
                    return returnHash;
                case "update":
                    // core and max are parsed only when present. A non-numeric value throws, so
                    // the outer catch returns a table with no "Status". When neither is given, or
                    // no manager is named, an empty table is returned.
                    if (tmName != null) {
                        String core = (String) prams.get("core");
                        String max = (String) prams.get("max");
                        if (core != null && max != null) {
                            TaskExecutorService.setPoolSize(tmName, Integer.parseInt(core), Integer.parseInt(max));
                            returnHash.put("Status", "Updated successfully");
                            return returnHash;
                        } else if (core != null) {
                            TaskExecutorService.setCorePoolSize(tmName, Integer.parseInt(core));
                            returnHash.put("Status", "Updated successfully");
                            return returnHash;
                        } else if (max != null) {
                            TaskExecutorService.setMaxPoolSize(tmName, Integer.parseInt(max));
                            returnHash.put("Status", "Updated successfully");
                            return returnHash;
                        }
                        else {
                            return returnHash;
                        }
                    }
                    else
                    {
                        return returnHash;
                    }
                default:
                    returnHash.put("Status", "Invalid Opr");
                    return returnHash;
            }
        } catch (Exception e) {
            // Reached after a failure part way through a branch, so returnHash may already hold
            // per-ID entries written before the exception.
            logger.log(Level.SEVERE, "MG--> Exception in SequentialIsolationHandler command", e);
            return returnHash;
        }
        finally
        {
            // Runs after every return above, including error replies, but is skipped when opr was
            // absent. The logged opr is the lower-cased form, and the result shown is whatever
            // "Status" holds, null when a branch wrote none.
            if(opr != null) {
                logger.info("MG --> TESIsolationRuntime prams " + prams);
                logger.info("MG --> TESIsolationRuntime request opr -" + opr + " tmName - " + tmName + " teName - " + teName + " taskName - " + taskName + " rkey - " + rkey + " prd - " + prd + " id - " + id + " result - "+ returnHash.get("Status"));
            }
        }
    }

}
