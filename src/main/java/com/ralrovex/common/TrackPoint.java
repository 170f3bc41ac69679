/*
 * Holds a fix's values copied out once by fromLocation, so later reads of time, speed or altitude
 * never go back to the Location; only hasAltitude consults it.
 */
package com.ralrovex.common;

import android.location.Location;

/**
 * One GPS fix as the service, the track recorder and the GPX reader keep it: the platform
 * location, its time in milliseconds, its latitude/longitude pair, speed (m/s) and altitude (m).
 */
public class TrackPoint {
    public Location location;
    public long time;
    public GeoUtils.LatLon position;
    public float speed;
    public float altitude;

    /**
     * Null in, null out, so a missing last-known location stays null.
     */
    public static TrackPoint fromLocation(Location location) {
        if (location == null) {
            return null;
        }
        TrackPoint point = new TrackPoint();
        point.location = location;
        point.time = location.getTime();
        point.position = new GeoUtils.LatLon(location.getLatitude(), location.getLongitude());
        point.speed = location.getSpeed();
        // Narrowed to float; a fix without altitude reports 0 here.
        point.altitude = (float) location.getAltitude();
        return point;
    }

    /**
     * Whether the fix itself carried an altitude.
     */
    public boolean hasAltitude() {
        // Needs location to be set; a point whose location was left null throws here.
        return location.hasAltitude();
    }

    public long getTime() {
        return time;
    }
}
