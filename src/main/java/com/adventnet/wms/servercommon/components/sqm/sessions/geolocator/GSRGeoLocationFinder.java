/*
 * Looks up the stored geolocation for an IP first, and only when none is stored asks the IP
 * location service, which also stores valid results for later lookups.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.geolocator;

import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;

public class GSRGeoLocationFinder
{
    public static GeoLocator getGeoLocatorData(String remoteIp)
    {
        GeoLocator geoLocator = getDataFromDB(remoteIp);
        // A null here covers a missing key, a store that is not yet initialised, and a failed
        // read.
        if(geoLocator == null)
        {
            geoLocator = getDataFromIPLocator(remoteIp);
        }
        return geoLocator;
    }


    private static GeoLocator getDataFromDB(String remoteIp)
    {
        return (GeoLocator) GSRGeoLocatorDB.get("geolocation", remoteIp);
    }

    private static GeoLocator getDataFromIPLocator(String remoteIp)
    {
        return GSRGeoLocatorAPI.getGeoLocatorFromIPLocation(remoteIp);
    }
}
