/*
 * Stores a Geohash as one database entry and reads it back: the hash text as a long UTF string,
 * then latitude and longitude as doubles.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.rocksdb.binder;

import com.adventnet.wms.servercommon.components.sqm.sessions.model.Geohash;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.IOException;

public class GSRGeoHashBinder extends WDBRecordBinding
{
  @Override
  public void objectToDBEntry(Object obj, WDBDataOutputStream wdbDataOutputStream) throws IOException
  {
    final Geohash geoHashObj = (Geohash)obj;
    
    wdbDataOutputStream.writeLongUTF(geoHashObj.getGeoHash());
    wdbDataOutputStream.writeDouble(geoHashObj.getLatitude());
    wdbDataOutputStream.writeDouble(geoHashObj.getLongitude());
  }

  @Override
  public Object dbEntryToObject(WDBDataInputStream wdbDataInputStream) throws IOException
  {
    // Java evaluates constructor arguments left to right, so the three reads take the fields in
    // the order objectToDBEntry wrote them. Changing the order on either side would swap latitude
    // and longitude or misread the entry.
    return new Geohash
    (
      wdbDataInputStream.readLongUTF(),
      wdbDataInputStream.readDouble(),
      wdbDataInputStream.readDouble()
    );
  }
  
}
