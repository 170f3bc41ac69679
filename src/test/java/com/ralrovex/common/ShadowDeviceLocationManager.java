/*
 * Stands in for Android's location service in Robolectric tests, adding GPS status listener
 * support on top of the library's shadow. Listeners the app registers are kept in one set. When a
 * test switches the GPS provider through setProviderEnabled, every registered listener receives a
 * started or stopped event. The base shadow records the new provider state before that happens.
 */
package com.ralrovex.common;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric's location manager, plus the GpsStatus calls that a device still answers for an app
 * of the manifest's target SDK (the host refuses them at every target from SDK 31 on), and the GPS
 * engine's start and stop events when the GPS is switched on or off.
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {

    /**
     * A set, so a listener added twice is held and notified once, and removing one that was never
     * added changes nothing.
     */
    final Set<GpsStatus.Listener> statusListeners = new HashSet<GpsStatus.Listener>();

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The caller's object comes back unchanged, with nothing filled in, so a null argument
        // returns null.
        return status;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    /** As on a device, the GPS engine starts or stops with its provider and tells its status listeners. */
    @Override
    public void setProviderEnabled(String provider, boolean enabled) {
        // The base state is updated first, so a listener that asks whether GPS is enabled during
        // its callback already sees the new value.
        super.setProviderEnabled(provider, enabled);
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            // Only GPS provider switches notify anyone, and enabling an already enabled provider
            // still sends STARTED again. The copy lets a listener remove itself inside
            // onGpsStatusChanged without breaking the loop over the live set.
            for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(statusListeners))
                listener.onGpsStatusChanged(enabled ? GpsStatus.GPS_EVENT_STARTED : GpsStatus.GPS_EVENT_STOPPED);
        }
    }
}
