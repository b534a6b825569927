/*
 * Stores a GeoLocator as one database entry and rebuilds it through the eight-argument
 * constructor. The hash text and coordinates go inline in the entry rather than through
 * GSRGeoHashBinder.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.rocksdb.binder;

import com.adventnet.wms.servercommon.components.sqm.sessions.model.GeoLocator;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.IOException;

public class GSRGeoLocationBinder extends WDBRecordBinding
{
  @Override
  public void objectToDBEntry(Object obj,WDBDataOutputStream wdbDataOutputStream) throws IOException
  {
    // Any object that is not a GeoLocator fails here with a ClassCastException before anything is
    // written.
    final GeoLocator ipLocator = (GeoLocator)obj;
    
    // Six strings then two doubles, in the order of GeoLocator's constructor, which the read side
    // passes them to.
    wdbDataOutputStream.writeLongUTF(ipLocator.getRemoteIp());
    wdbDataOutputStream.writeLongUTF(ipLocator.getCountryCode());
    wdbDataOutputStream.writeLongUTF(ipLocator.getCountryName());
    wdbDataOutputStream.writeLongUTF(ipLocator.getIspName());
    wdbDataOutputStream.writeLongUTF(ipLocator.getState());
    wdbDataOutputStream.writeLongUTF(ipLocator.getGeohash());
    wdbDataOutputStream.writeDouble(ipLocator.getLatitude());
    wdbDataOutputStream.writeDouble(ipLocator.getLongitude());
  }

  @Override
  public Object dbEntryToObject(WDBDataInputStream wdbDataInputStream) throws IOException
  {
    // Arguments are evaluated left to right, so the six string reads become remoteIp, countryCode,
    // countryName, ispName, state and geohash, followed by latitude and longitude. Adding a field
    // means changing both methods and the constructor together, and entries already stored in the
    // old layout would then read wrongly.
    return new GeoLocator
    (
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readDouble(),
      wdbDataInputStream.readDouble()
    );
  }
}
