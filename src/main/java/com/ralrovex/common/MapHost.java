/*
 * Declares what the hosting map screen supplies to shared code. This covers its position and GPS
 * state, the map store, the tracking service, the drawing and recording toggles, and UI calls such
 * as the menu, feedback and busy indicators.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.content.Context;

import com.ralrovex.protocol.Messages;

public interface MapHost {

    enum LinkState {
        Inactive,
        Connected,
        Disconnected
    }

    enum FixState {
        NoFix,
        WaitingForFix,
        Fix
    }

    enum GpsState {
        NoGPS,
        Inactive,
        Tracking
    }

    GpsState getGpsState();

    double getAccuracy();
    double getBearing();

    void toggleDrawing();
    void toggleRecording();
    void onSavedPlacesPressed();
    void onSearchPressed();

    Context getContext();
    /**
     * GpxParser saves imported waypoints, routes and tracks through this store, on whatever thread
     * calls parse.
     */
    PoiDatabase getMapStore();
    RalrovexGPSService getGpsService();
    Activity getActivity();
    double getLatitude();
    double getLongitude();
    double getAltitude();

    void showSettings();
    void openMenu();
    boolean isOnline();

    void addPoint(double lat, double lon, double alt, float accuracy);
    void addNamedPoint(double lat, double lon, String name);
    void addRecord(int recordType, double x, double y, String name, boolean sync);
    void addTrackPoint(String name, long id, double x, double y);
    void clearTrace();

    Messages.ClientType getClientType();

    boolean isTracking();
    void pauseTracking();
    void resumeTracking();

    boolean isFixed();
    void refreshFix();

    void showFeedback();
    void hideFeedback();

    void saveState();
    void clearState();

    boolean hasSession();
    void setRecording(boolean recording);

    GeoUtils.GeoPoint toGeoPoint(double latitude, double longitude);
    void applyMapState(double centerX, double centerY, double centerZ, float rotation);
    void onStart();
    void showBusy();
    void hideBusy();
}
