/*
 * Wraps ch.hsr.geohash.GeoHash behind a private constructor, exposing its base32 text and centre
 * point, and maps a geohash string to the segment named by its first character.
 */
package com.adventnet.wms.servercommon.components.sqm.geohash;

/**
 * A geohash cell (over ch.hsr:geohash), and the segment that session counts are kept by.
 */
public class GeoHash {

    /**
     * The geohash alphabet, lower case only; a character's index is its 5-bit value.
     */
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private final ch.hsr.geohash.GeoHash cell;

    private GeoHash(ch.hsr.geohash.GeoHash cell) {
        this.cell = cell;
    }

    /**
     * Throws IllegalArgumentException for a latitude or longitude out of range.
     */
    public static GeoHash withCharacterPrecision(double latitude, double longitude, int numberOfCharacters) {
        return new GeoHash(ch.hsr.geohash.GeoHash.withCharacterPrecision(latitude, longitude, numberOfCharacters));
    }

    public String toBase32() {
        return cell.toBase32();
    }

    public WGS84Point getBoundingBoxCenterPoint() {
        return new WGS84Point(cell.getBoundingBoxCenterPoint());
    }

    /**
     * The segment of the world a geohash lies in: the base32 value (0-31) of its first
     * character, the cell of about 5000 km that holds it; -1 for null or a text that is no
     * geohash.
     */
    public static int findGeoHashSegment(String geohash) {
        // Every character must be in the alphabet, so upper case or letters such as 'a' give -1.
        if (geohash == null || geohash.isEmpty() || !geohash.chars().allMatch(c -> BASE32.indexOf(c) >= 0)) {
            return -1;
        }
        // For "u4pruyd", the first character 'u' is at index 26, so the segment is 26.
        return BASE32.indexOf(geohash.charAt(0));
    }
}
