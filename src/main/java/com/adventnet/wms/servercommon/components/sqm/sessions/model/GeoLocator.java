/*
 * Holds the location found for one remote IP: country, state, ISP, and a Geohash with the hash
 * text and its coordinates. The full constructor fills every field. The two-argument constructor
 * leaves the text fields null and can mark the record as a placeholder, which isValidData reports.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.model;

public class GeoLocator
{
  private final String remoteIp;
  private String countryCode;
  private String countryName;
  private String state;
  private String ispName;
  
  private final Geohash geohash;
  
  /**
   * Only the two-argument constructor can set this, so records from the full constructor always
   * report valid data.
   */
  private boolean defaultValue = false;
  
  public GeoLocator(String remoteIp, boolean defaultValue)
  {
    this.remoteIp = remoteIp;
    // The hash text "default" with both coordinates at -360 keeps getGeohash, getLatitude and
    // getLongitude from failing on a placeholder.
    this.geohash = new Geohash("default", -360, -360);
    if (defaultValue){
      this.defaultValue = true;
    }
  }
  
  public GeoLocator(String remoteIp, String countryCode, String countryName, 
      String ispName, String state, String geohash, double latitude, double longitude)
  {
    this.remoteIp    = remoteIp;
    this.countryCode = countryCode;
    this.countryName = countryName;
    this.state   = state;
    this.ispName = ispName;
    this.geohash = new Geohash(geohash, latitude, longitude);
  }
 
  public String getRemoteIp()
  {
    return remoteIp;
  }
  
  public String getCountryCode()
  {
    return countryCode;
  }
  
  public String getCountryName()
  {
    return countryName;
  }
  
  public String getState(){
    return state;
  }
  
  public void setState(String state) {
    this.state = state;
  }
  
  public String getIspName()
  {
    return ispName;
  }
  
  public String getGeohash()
  {
    return this.geohash.getGeoHash();
  }
  
  public double getLatitude()
  {
    return this.geohash.getLatitude();
  }
  
  public double getLongitude()
  {
    return this.geohash.getLongitude();
  }
  
  public boolean isValidData() {
    return !defaultValue;
  }
}
