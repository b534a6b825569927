/*
 * Turns a session's IP, product and categories into request counts. initStats registers the stat
 * definition with StatsDB. recordSession resolves the IP to a location and adds one data point for
 * each sub-category.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.sqm.geohash.GeoHash;
import com.adventnet.wms.servercommon.components.sqm.sessions.geolocator.GSRGeoLocatorAPI;
import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GFURProcessor extends Thread
{
  private static final Logger LOGGER  = Logger.getLogger(GFURProcessor.class.getName());
  
  static boolean initStats()
  {
    // Exceptions from loading or initializing propagate to GlobalFunctionalUsageRecorder.init,
    // which then leaves recording disabled; otherwise this returns true.
    final Hashtable<String,String> def = new Hashtable<>();
    def.put("wmsreqprdcccount","[[qos,global_client_info,one_week,req_count,false,true],"
        + "[prd,country_code,country,state,geohash_segment,category,sub_category],[],[count]]");
    StatsConf.loadStatsKeyDef(def);
    StatsDB.initialize();
    
    return true;
  }
  
  static void recordSession(final String ip, final String prd,final String category, final String subCategory)
  {
    try
    {
      // A missing argument drops the session silently, with no lookup and no log entry.
      if(ip == null || prd == null || category == null || subCategory == null) {
        return;
      }
      GeoLocator geolocator               = GSRGeoLocatorAPI.getGeoLocatorFromIPLocation(ip);  
      // Placeholder locations from the lookup are skipped, so only resolved IPs are counted.
      if(geolocator.isValidData()) {
        // One point with count 1 is added for each element the split returns. Two sub-categories
        // give two points with the same product, location and category.
        ArrayList<String> subCategories = CommonUtil.split(subCategory);
        for(String sCategory : subCategories) {
          int geoHashSegment=GeoHash.findGeoHashSegment(geolocator.getGeohash());
          StatsDB.addData(GFURConstants.Stats.WMS_REQ_PRD_CC_COUNT,prd,geolocator.getCountryCode()+"_"+geolocator.getState(),geolocator.getCountryCode(),geolocator.getState(),geoHashSegment,category,sCategory,1);
        }
      }
    }
    catch (Exception e)
    {
      // Exceptions from the lookup or StatsDB are logged here and not rethrown to the caller.
      LOGGER.log(Level.WARNING, "[GlobalUsage] --> exception while recording usage --> ", e);
    }
  }
}
