/*
 * Immutable value holding a geohash string with the latitude and longitude handed in; nothing
 * checks that the coordinates match the hash.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions.model;

/**
 * A geohash and the centre of its cell; the geohash may be null.
 */
public class Geohash {

    private final String geoHash;
    private final double latitude, longitude;

    public Geohash(String geoHash, double latitude, double longitude) {
        this.geoHash = geoHash;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
