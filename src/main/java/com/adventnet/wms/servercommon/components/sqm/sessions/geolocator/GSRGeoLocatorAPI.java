/*
 * Turns an IP into a GeoLocator by calling an HTTP IP location service and parsing its one-line
 * reply of semicolon-separated KEY=value pairs. The parsed latitude and longitude are snapped to
 * the centre of a 5-character geohash cell. That centre is shared through the "geohash" column
 * family, so every IP in the same cell reports the same coordinates. Results whose isValidData()
 * is true are stored under the IP in the "geolocation" column family. fetchFromIPLocator does the
 * network call and retries only on exceptions.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.geolocator;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.sqm.geohash.GeoHash;
import com.adventnet.wms.servercommon.components.sqm.geohash.WGS84Point;
import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;
import com.adventnet.wms.servercommon.components.sqm.sessions.model.Geohash;
import com.adventnet.wms.servercommon.components.sqm.sessions.stats.GSRStats;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

public class GSRGeoLocatorAPI
{
    private static final Logger LOGGER = Logger.getLogger(GSRGeoLocatorAPI.class.getName());

    public static GeoLocator getGeoLocatorFromIPLocation(String remoteIp)
    {
        // Allows up to 3 attempts: 3, then 2, then 1, and a call with 0 returns null.
        String ipData = fetchFromIPLocator(remoteIp, 3);
        GeoLocator gsrGeoLocationObj;
        // Null means every attempt threw, the service answered with a status other than 200, or
        // the retries were interrupted.
        if (ipData == null)
        {
            GSRStats.recordGLocErrorStats("ipLocationServer_exception", remoteIp);
            return new GeoLocator(remoteIp, true);
        }
        LOGGER.fine("DEBUGGFUR --> [getGeoLocatorFromIPLocation] ipData : " + ipData);
        // A reply with a dash for both country name and region gets the same two-argument
        // GeoLocator as a failed fetch.
        if (ipData.contains("COUNTRY_NAME=-") && ipData.contains("REGION=-"))
        {
            GSRStats.recordGLocErrorStats("ipLocation_Empty_Data", remoteIp);
            gsrGeoLocationObj = new GeoLocator(remoteIp, true);
        }
        else
        {
            String[] pairStringArray = ipData.split(";");
            String countryCode = "-";
            String countryName = "-";
            String state = "-";
            String ispName = "-";
            String geohashStr = null;
            // Both stay at -360 when the reply has no LATITUDE or LONGITUDE pair, or when the
            // value does not parse as a double.
            double latitude = -360;
            double longitude = -360;
            for (String pairString : pairStringArray)
            {
                // Only pairs that split into exactly two parts are used. "LATITUDE=12.5" gives two
                // parts; "ISP_NAME=" gives one part, because split drops trailing empty strings,
                // so ispName keeps its "-" default.
                String[] pair = pairString.split("=");
                if(pair.length==2)
                {
                    switch (pair[0])
                    {
                        case "COUNTRY_CODE":
                            countryCode = pair[1];
                            break;
                        case "COUNTRY_NAME":
                            countryName = pair[1];
                            break;
                        case "REGION":
                            state = pair[1];
                            break;
                        case "ISP_NAME":
                            ispName = pair[1];
                            break;
                        case "LATITUDE":
                            try {
                                latitude = Double.parseDouble(pair[1]);
                            } catch (Exception e) {
                               //SKIP-ERROR
                            }
                            break;
                        case "LONGITUDE":
                            try {
                                longitude = Double.parseDouble(pair[1]);
                            } catch (Exception e) {
                                //SKIP-ERROR
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // If anything in this block throws, the error is logged and the GeoLocator below is
            // still built from whatever latitude, longitude and geohashStr held at that moment.
            try
            {
                LOGGER.fine("DEBUGGFUR --> [getGeoLocatorFromIPLocation] geohash : " + latitude+", "+longitude);
                GeoHash geoHash = GeoHash.withCharacterPrecision(latitude, longitude, 5);
                geohashStr = geoHash.toBase32();
                LOGGER.fine("DEBUGGFUR --> [getGeoLocatorFromIPLocation] geohash : " + geohashStr);
                // The first IP to land in a cell stores the cell centre. Later IPs in that cell
                // read the stored centre instead of recomputing it.
                Geohash geoHashObj = (Geohash) GSRGeoLocatorDB.get("geohash", geohashStr);
                if(geoHashObj == null)
                {
                    WGS84Point point = geoHash.getBoundingBoxCenterPoint();
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                    geoHashObj = new Geohash(geohashStr, latitude, longitude) ;
                    GSRGeoLocatorDB.put("geohash", geohashStr, geoHashObj);
                }
                else
                {
                    latitude = geoHashObj.getLatitude();
                    longitude = geoHashObj.getLongitude();
                }
            }
            catch (Exception exception)
            {
                LOGGER.severe("[GEO_HASH] --> [Exception]"+"[latitude : "+latitude+"]"+"[longitude : "+longitude+"]");
            }
            gsrGeoLocationObj = new GeoLocator(remoteIp, countryCode, countryName, ispName, state, geohashStr, latitude, longitude);
        }
        // Results that fail isValidData() are still returned but not stored, so the next lookup
        // for this IP asks the service again.
        if(gsrGeoLocationObj.isValidData())
        {
            GSRGeoLocatorDB.put("geolocation",remoteIp, gsrGeoLocationObj);
        }
        return gsrGeoLocationObj;
    }

    /**
     * Returns only the first line of the response body. Each failed attempt pauses 500 ms and
     * recurses with one fewer retry. Each call closes its own reader and connection in finally,
     * after any nested retry has returned.
     */
    public static String fetchFromIPLocator(String remoteIp, int retryCount)
    {
        if(retryCount <=0)
        {
            LOGGER.severe("FIND_IP_LOC --> [IP : "+remoteIp+"]["+"retryCount : "+retryCount+"][Returning NULL]");
            return null;
        }
        HttpURLConnection httpURLConnection = null;
        BufferedReader reader = null;
        try
        {
            String baseUrl = TPInventoryManager.IPLocation.getURL();
            if(CommonUtil.isEmpty(baseUrl))
            {
                LOGGER.severe("FIND_IP_LOC --> [baseUrl NULL]");
            }
            // The IP is appended to the query string as given, with a fixed service_name.
            httpURLConnection = (HttpURLConnection) new URL(baseUrl + "/getipinfo?service_name=WMSFramework_SQM&ip=" + remoteIp).openConnection();
            // Each attempt can block up to 5 seconds to connect and up to 5 more to read.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            int responseCode = httpURLConnection.getResponseCode();
            if(responseCode == 200)
            {
                reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                return   reader.readLine();
            }
            // A status other than 200 ends the lookup at once, without retrying.
            return null;
        }
        catch (Exception exception)
        {
            try
            {
                Thread.sleep(500);
                return fetchFromIPLocator(remoteIp, retryCount-1);
            } catch (InterruptedException e)
            {
                // An interrupt during the pause ends the retries with null, and stays set.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                } catch (Exception ignore)
                {

                }
            }
            if(httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
        }
    }
}
