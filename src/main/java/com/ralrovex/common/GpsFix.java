/*
 * Immutable value for one position sample: coordinates, altitude, speed, satellite count and a
 * time offset, plus a creation time read from the system clock. The time offset is changed only by
 * building a new instance through withTimeShift.
 */
package com.ralrovex.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class GpsFix {
    /**
     * Prints at most seven fraction digits with a '.' separator on any device locale, so
     * 12.34567891 becomes "12.3456789" and 3.0 becomes "3".
     */
    final static DecimalFormat COORD_FORMAT = new DecimalFormat("0.#######",
            new DecimalFormatSymbols(Locale.US));

    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final long timeOffset;
    @SuppressWarnings("unused")
    private final long createdAt;
    private final double speed;
    private final int satellites;

    public GpsFix() {
        this(0, 0, 0, 0, 0, 0);
    }

    public GpsFix(double lat, double lon) {
        this(lat, lon, 0, 0, 0, 0);
    }

    public GpsFix(double lat, double lon, double alt, long timeOffset,
            double speed, int satellites) {
        latitude = lat;
        longitude = lon;
        altitude = alt;
        this.timeOffset = timeOffset;
        this.speed = speed;
        this.satellites = satellites;
        this.createdAt = System.currentTimeMillis();
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Copies every value except the offset, which grows by shift; createdAt is read again, so the
     * copy gets its own creation time.
     */
    public GpsFix withTimeShift(long shift) {
        return new GpsFix(latitude, longitude, altitude, timeOffset + shift,
                speed, satellites);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public double getSpeed() {
        return speed;
    }

    public int getSatellites() {
        return satellites;
    }
}
