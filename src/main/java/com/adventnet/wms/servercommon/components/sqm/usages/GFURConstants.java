package com.adventnet.wms.servercommon.components.sqm.usages;

/**
 * Key names for session data, plus the stat key that matches the definition
 * GFURProcessor.initStats registers.
 */
public class GFURConstants {
  public static class SessionData{
    public static final String PRD          = "prd"; 
    public static final String CATEGORY     = "category";
    public static final String SUB_CATEGORY = "sub_category";
    public static final String REMOTE_IP    = "remote_ip";
  }
  public static class Stats{
    public static final String WMS_REQ_PRD_CC_COUNT = "wmsreqprdcccount";
  }
}
