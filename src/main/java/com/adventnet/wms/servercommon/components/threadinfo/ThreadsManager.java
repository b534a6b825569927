/*
 * Keeps a registry of per-thread attribute maps, keyed by thread id. A thread registers itself
 * with add, marks a task's start and end with the timer methods, and unregisters with remove.
 * update writes CPU, wait and block figures for any thread id, and getThreadDetails exposes the
 * whole registry.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadsManager {
    
    private static ConcurrentHashMap<Long, HashMap> data = new ConcurrentHashMap();
    
    public static void add(String compName, String subCompname, String type) {
        // Registration is skipped once the registry holds more than 5000 entries, so it can reach
        // 5001. A skipped thread has no entry, and every later timer call from it does nothing.
        if(data.size() <= 5000) {
            HashMap hmap = new HashMap();
            hmap.put("componentname", compName);
            hmap.put("subcomponentname", subCompname);
            hmap.put("threadname", Thread.currentThread().getName());
            hmap.put("type", type);
            hmap.put("waittime", 0L);
            hmap.put("waitcount", 0L);
            hmap.put("blocktime", 0L);
            hmap.put("blockcount", 0L);
            hmap.put("cputime", 0L);
            // The alert time stays 5 until a startTaskTimer call replaces it.
            hmap.put("alerttime", 5);
            data.put(Thread.currentThread().getId(),hmap);
        }
    }
    
    public static void remove() {
        data.remove(Thread.currentThread().getId());
    }
    
    public static void startTaskTimer(int alertTime) {
        long threadId = Thread.currentThread().getId();
        HashMap hmap = data.get(threadId);
        if(hmap != null) {
          hmap.put("alerttime", alertTime);
          // Copies the subcomponent name given at add into the executor name for the current task.
          hmap.put("executorname", hmap.get("subcomponentname"));
          hmap.put("taskstartedtime", System.currentTimeMillis());
        }
    }
    public static void startTaskTimer(int alertTime, String manager, String opr, String prd, String rkey) {
        long threadId = Thread.currentThread().getId();
        HashMap hmap = data.get(threadId);
        if(hmap != null) {
          hmap.put("alerttime", alertTime);
          hmap.put("taskmanager", manager);
          hmap.put("opr", opr);
          hmap.put("prd", prd);
          hmap.put("rkey", rkey);
          hmap.put("taskstartedtime", System.currentTimeMillis());
        }
    }
    public static void clearTaskTimer() {
        long threadId = Thread.currentThread().getId();
        HashMap hmap = data.get(threadId);
        if(hmap != null) {
          // Which keys are cleared depends on the component name given at add. ThreadPoolExecutor
          // entries drop the executor name; all others drop the task manager, operation, product
          // and key fields.
          if("ThreadPoolExecutor".equals(hmap.get("componentname"))) {
            hmap.remove("executorname");
          }
          else {
            hmap.remove("taskmanager");
            hmap.remove("opr");
            hmap.remove("prd");
            hmap.remove("rkey");
          }
          hmap.remove("taskstartedtime");
        }
    }
    		
     /**
      * Unlike the other methods, this takes an explicit thread id, and it ignores ids that have no
      * registered entry.
      */
     protected static void update(long threadId, long waittime, long waitcount, long blocktime, long blockcount, long cputime) {
        HashMap hmap = data.get(threadId);
        if(hmap != null) {
           hmap.put("waittime", waittime);
            hmap.put("waitcount", waitcount);
            hmap.put("blocktime", blocktime);
            hmap.put("blockcount", blockcount);
            hmap.put("cputime", cputime);
        }
    }

    protected static ConcurrentHashMap<Long, HashMap> getThreadDetails()
    {
       // Returns the live map itself, so callers see ongoing changes, and any edits they make
       // change the registry.
       return data;
    }
}
