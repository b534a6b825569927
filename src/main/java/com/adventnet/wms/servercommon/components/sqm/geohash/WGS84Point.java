/*
 * Read-only wrapper around a ch.hsr.geohash point; only this package can make one, since the
 * constructor is package-private.
 */
package com.adventnet.wms.servercommon.components.sqm.geohash;

/**
 * A point on the WGS84 ellipsoid.
 */
public class WGS84Point {

    private final ch.hsr.geohash.WGS84Point point;

    WGS84Point(ch.hsr.geohash.WGS84Point point) {
        this.point = point;
    }

    public double getLatitude() {
        return point.getLatitude();
    }

    public double getLongitude() {
        return point.getLongitude();
    }
}
