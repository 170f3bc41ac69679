package com.ralrovex.common;

import com.ralrovex.protocol.Messages;

/**
 * Listener for GPS and session-service events. Implementations also accept tracking commands such
 * as the fix interval, waypoints and changes in the group.
 */
public interface GpsEventListener {

    double getSpeed();
    void setFixInterval(int fixInterval);
    void onPeersChanged();
    void setWaypoints(float[] waypoints);
    void onEmergency(Messages.Emergency message);
    void onGeoPoint(Messages.GeoPoint geoPoint);

    enum GpsEvent {
        EGPSLocationChanged,
        EGPSLocationFixStatusChanged,
        EGPSShowSettingsAlert,
        EGPSTraceUpdated,
        EGPSTrackUpdated,
        EGPSTraceCleared
    };

    enum ServiceEvent {
        LoggedIn,
        PairingStartedCreate,
        PairingStartedJoin,
        PairingEnded,
        Online,
        Offline,
        ConnectFailed,
        Error,
        ProtocolError,
        LoggedOut,
        LogInFailed,
        LogInFailedProtocolVersion
    };

    enum FixQuality {
        Undefined,
        NoFix,
        NetworkFix,
        GPSFix,
    }

    public void onGpsEvent(GpsEvent e);
    public void onServiceEvent(ServiceEvent e);
}
