/*
 * Builds row-key strings for Cassandra by putting a datacenter prefix and a server tag in front of
 * a caller's key, with parts joined by underscores. Each prefix is read from DatastaxManager's
 * shared static state on every call, so keys follow whatever datacenter and server are set there
 * at that moment. getServerKey picks the builder from a server type string; a null type falls back
 * to the generic prefix built from DatastaxManager.server.
 */
package com.adventnet.wms.servercommon.cassandra;

import com.adventnet.wms.servercommon.WMSServerTypes;
import com.adventnet.wms.servercommon.cassandra.datastax.DatastaxManager;

import java.util.logging.Logger;

public class WMSBaseCF {
  private static final Logger LOGGER = Logger.getLogger(WMSBaseCF.class.getName());


  /**
   * Seconds in three 365-day years, ignoring leap days: 60*60*24*365*3 = 94,608,000, which fits in
   * an int.
   */
  protected static final int THREE_YEARS = 60*60*24*365*3;
  protected static final String RSERVER = "RS";
  protected static final String PSERVER = "PS";
  protected static final String AWSSERVER = "AW";
  protected static final String XMPPSERVER = "XM";
  protected static final String MPSERVER = "MP";
  protected static final String ACSERVER = "AC";
  protected static final String IRSERVER = "IR";
  protected static final String DAVSERVER = "DV";
  protected static final String MSSERVER = "MS";
  protected static final String HSSERVER = "HS";
  protected static final String NRSERVER = "NR";

  /**
   * Example: datacenter "dc1", server "s2" and key "k" give "dc1_s2_k"; with server null the
   * result is "dc1_k".
   */
  public static String getRowKey(String key) {

    String prefix = getKeyPrefix(DatastaxManager.getDatacenter());
    prefix = prefix + "_";
    return prefix + key;
  }

  private static String getKeyPrefix(String datacenter) {
    // String.concat needs a non-null receiver, so a null datacenter throws NullPointerException
    // here.
    return datacenter.concat((DatastaxManager.server != null) ? "_"+DatastaxManager.server : "");
  }
  
  /**
   * The per-server builders ignore DatastaxManager.server and use a fixed tag, e.g. datacenter
   * "dc1" and key "k" give "dc1_RS_k".
   */
  public static String getRSRowKey(String key) {
    return DatastaxManager.getDatacenter() + "_" + RSERVER + "_" + key;
  }

  public static String getPSRowKey(String key) {
    return DatastaxManager.getDatacenter() + "_" + PSERVER + "_" + key;
  }
  
  public static String getAWSRowKey(String key) {
    return DatastaxManager.getDatacenter() + "_" + AWSSERVER + "_" + key;
  }
  
  public static String getXMPPSRowKey(String key) {
    return DatastaxManager.getDatacenter() + "_" + XMPPSERVER + "_" + key;
  }
  
  public static String getACSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + ACSERVER + "_" + key;
  }
  
  public static String getMPSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + MPSERVER + "_" + key;
  }
  
  public static String getIRSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + IRSERVER + "_" + key;
  }
  
  public static String getDAVRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + DAVSERVER + "_" + key;
  }
  
  public static String getNRSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + NRSERVER + "_" + key;
  }
  
  public static String getMSSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + MSSERVER + "_" + key;
  }
  
  public static String getHSSRowKey(String key){
    return DatastaxManager.getDatacenter() + "_" + HSSERVER + "_" + key;
  }
  
  /**
   * Matches type with case-sensitive equals against each WMSServerTypes value's toString, stopping
   * at the first match.
   */
  public static String getServerKey(String type, String key){
    // A null type means no server tag, so the generic prefix is used.
    if(type==null){
      return getRowKey(key);
    }
    if(type.equals(WMSServerTypes.RSERVER.toString())){
      return getRSRowKey(key);
    }
    if(type.equals(WMSServerTypes.PSERVER.toString())){
      return getPSRowKey(key);
    }
    if(type.equals(WMSServerTypes.AWSERVER.toString())){
      return getAWSRowKey(key);
    }
    if(type.equals(WMSServerTypes.XMPPSERVER.toString())){
      return getXMPPSRowKey(key);
    }
    if(type.equals(WMSServerTypes.ACSERVER.toString())){
      return getACSRowKey(key);
    }
    if(type.equals(WMSServerTypes.MPSERVER.toString())){
      return getMPSRowKey(key);
    }
    if(type.equals(WMSServerTypes.IRSERVER.toString())){
      return getIRSRowKey(key);
    }
    if(type.equals(WMSServerTypes.DAVSERVER.toString())){
      return getDAVRowKey(key);
    }
    if(type.equals(WMSServerTypes.NRSERVER.toString())){
      return getNRSRowKey(key);
    }
    if(type.equals(WMSServerTypes.MSSERVER.toString())){
      return getMSSRowKey(key);
    }
    if(type.equals(WMSServerTypes.HSSERVER.toString())){
      return getHSSRowKey(key);
    }
    // Any type that matches no listed server type yields null rather than a key.
    return null;
  }

}
