/*
 * Registers the SQM stat definitions with StatsDB when the class loads. It then offers helpers
 * that add init timings, usage counts and IP-lookup errors. The process id and server type are
 * captured once at registration and reused by every later record call.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.stats;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Hashtable;

public class GSRStats
{
  private static String pid;
  private static String serverType;

  static{
    registerStats();
  }

  public static void registerStats() {
    RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    // Keeps the part of the runtime name before the first "@", so a name like "1234@host" gives
    // pid "1234".
    pid = bean.getName().split("@")[0];
    serverType=DC.getServertype();
    // Each definition's tag and field lists must match, in count and order, the values the
    // matching record method passes to StatsDB.addData.
    Hashtable<String,String> statsdef = new Hashtable<>();
    statsdef.put("gsr_init",        "[[metric,sqm,,gsr_init,true],[cluster,pid,module],[],[timetaken]]");
    statsdef.put("gsr_uninit",      "[[metric,sqm,,gsr_uninit,true],[servertype,version],[],[count]]");
    statsdef.put("iploc_error",     "[[metric,sqm,,gsr_iploc_error,false],[cluster,type],[remoteip],[count]]");
    statsdef.put("gsr_usage",       "[[qos,sqm,one_day,gsr_usage,false],[servertype,prd,countrycode,cc_state,geohash_segment,zoho],[],[count]]");
    StatsConf.loadStatsKeyDef(statsdef);
    StatsDB.initialize();
  }

  public static void recordGsrInitStats(String module, long timeTaken) {
    StatsDB.addData("gsr_init", DC.getCluster(), pid, module, timeTaken);
  }
  
  public static void recordGsrUsageStats(boolean zohoOrg, String prd, String countryCode, String state, long geoHashSegment, long counter) {
    // Joins code and state with an underscore, so "IN" and "KA" give "IN_KA", and a null state
    // gives "IN_null".
    String countryCodeState = countryCode+"_"+state;
    // The org flag becomes the numeric tag 1 or 0, placed between the geohash segment and the
    // counter.
    if(zohoOrg) {
      StatsDB.addData("gsr_usage",serverType,prd,countryCode,countryCodeState,geoHashSegment,1,counter);
    } else {
      StatsDB.addData("gsr_usage",serverType,prd,countryCode,countryCodeState,geoHashSegment,0,counter);
    }
  }
  
  public static void recordGLocErrorStats(String type, String remoteIp)
  {
    StatsDB.addData("iploc_error", DC.getCluster(), type, remoteIp, 1);
  }
}
