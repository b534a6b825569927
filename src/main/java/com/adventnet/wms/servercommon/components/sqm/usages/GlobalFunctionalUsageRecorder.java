/*
 * Puts usage recording behind a one-time stat registration: init must succeed before
 * recordRegister forwards anything. Until then, each call only logs a warning.
 */
package com.adventnet.wms.servercommon.components.sqm.usages;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalFunctionalUsageRecorder {
  private static final Logger LOGGER  =  Logger.getLogger(GlobalFunctionalUsageRecorder.class.getName());
  private static boolean initialized  = false;
  public static void init() {
    try {
      // If initStats throws, the flag stays false and every later record is dropped.
      initialized  = GFURProcessor.initStats();
    }catch(Exception ex) {
      LOGGER.log(Level.SEVERE,"GFUR --> [Exception occurred while initializing GFUR]", ex);
    }
  }
  
  public static void recordRegister(String remoteIp, String prd,String category,String subCategory) {
    if(!initialized) {
      LOGGER.warning("GFUR --> [Not initialized][recordRegister]");
      return;
    }
    GFURProcessor.recordSession(remoteIp,prd,category,subCategory);
  }
}
