/*
 * Runs a started and bindable Android service that owns GPS tracking with a network-location
 * fallback, an optional recorded track, the connection to a group server, an ongoing notification
 * and a persisted login session. Clients claim a fix interval in a per-ServiceMode slot, and
 * updateInterval applies the smallest non-zero slot, so clearing every slot stops tracking unless
 * recording or an active connection keeps it on. Fixes from onLocationChanged or the fallback
 * become lastLocation, are forwarded as GpsEvents to the single attached callback, pushed to the
 * connection when the network timer says they are due, and added to the track recorder. Connection
 * events arrive at ForwardingListener, which updates the emergency track event, intervals and
 * session before relaying them to the callback. The session is loaded from shared preferences in
 * onCreate and saved on each change, and onDestroy undoes the registrations made in onCreate.
 */
package com.ralrovex.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.ralrovex.common.GpsEventListener.FixQuality;
import com.ralrovex.common.GpsEventListener.GpsEvent;
import com.ralrovex.protocol.CommsManager;
import com.ralrovex.protocol.Messages.ActivityMode;
import com.ralrovex.protocol.Messages.Emergency;
import com.ralrovex.protocol.Messages.HelpType;
import com.ralrovex.protocol.Messages.PairingState;
import com.ralrovex.protocol.Messages.GeoPoint;
import com.ralrovex.protocol.NioClient;
import com.ralrovex.protocol.ProtocolClient;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RalrovexGPSService extends Service implements GpsStatus.Listener, LocationListener {
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning reports whether a created service
     * exists in this process.
     */
    private static RalrovexGPSService instance = null;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Registered on the connection by getConnection; it applies each connection event to the
     * service's own state first and then relays it to callback, which is null whenever no UI is
     * attached.
     */
    private class ForwardingListener implements GpsEventListener {
        @Override
        public void onPeersChanged() {
            if (callback != null)
                callback.onPeersChanged();
        }
        @Override
        public void setFixInterval(int interval) {
            // The interval arrives in seconds and is stored in milliseconds in the EasyTracker
            // slot, e.g. 30 becomes 30000; 0 clears the slot.
            updateInterval(ServiceMode.EasyTracker, interval * 1000);
        }

        @Override
        public void onEmergency(Emergency message) {
            // Becomes true only for an emergency of the session's own user that is not newer than
            // the current track event; such a stale repeat is not passed on to the callback.
            boolean handled = false;

            // Only emergencies whose userId equals the session's userId change trackEvent; those
            // of other users always go straight to the callback.
            if (message.userId == session.userId) {
                if (trackEvent == null) {
                    // With no current event an End message is not stored, though it is still
                    // forwarded to the callback.
                    if (message.pairingState !=PairingState.End) {
                        setTrackEvent(new LocationUpdate(message, true));
                    }
                }
                else if (message.sequence > trackEvent.event.sequence) {
                    if (message.pairingState ==PairingState.End)
                        setTrackEvent(null);
                    else
                        setTrackEvent(new LocationUpdate(message, true));
                }
                else {
                    handled = true;
                }
            }

            if (!handled && callback != null) {
                callback.onEmergency(message);
            }
            // The notification text depends on trackEvent, so it is rebuilt after every emergency.
            updateNotification();
        }

        @Override
        public void onGeoPoint(GeoPoint geoPoint) {
            if (callback != null)
                callback.onGeoPoint(geoPoint);
        }
        @Override
        public void onGpsEvent(GpsEvent gpsEvent) {
            if (callback != null)
                callback.onGpsEvent(gpsEvent);
        }
        @Override
        public void onServiceEvent(ServiceEvent serviceEvent) {
            switch (serviceEvent){
                case LoggedIn:
                    // After login the tracker slot asks for one fix per second, and any device
                    // list held from earlier is cleared.
                    updateInterval(ServiceMode.EasyTracker, 1000);
                    getConnection().clearDevices();
                    break;
                case PairingStartedCreate:
                case PairingStartedJoin:
                case Online:
                    break;
                case PairingEnded:
                    // The group id becomes the session's userId and is saved; a pending emergency
                    // is sent again so it reaches the group that was just paired.
                    session.userId = getConnection().getGroupId();
                    saveSession();
                    updateConnectionMode();
                    if (getTrackEvent() != null) {
                        getConnection().resendEmergency(getTrackEvent().event);
                    }
                    break;
                case LogInFailedProtocolVersion:
                case LogInFailed:
                case ConnectFailed:
                case Error:
                    // Only a JoinFailed session resets userId to -1; onStartCommand reconnects
                    // only when userId is positive, so a restart of the service will not try to
                    // rejoin.
                    if ( getConnection().getSessionState() == CommsManager.SessionState.JoinFailed) {
                        session.userId = -1;
                        saveSession();
                    }
                    // From here the cases fall through: failures also disconnect, and every case
                    // from the failures down to default ends with the tracker slot set to 0.
                    getConnection().clearDevices(); //fall thru
                case LoggedOut:
                case ProtocolError:
                    getConnection().disconnect();
                    //fall thru
                default:
                    updateInterval(ServiceMode.EasyTracker, 0);
                    break;
            }
            // The callback is told only after the service has updated itself, so it reads the new
            // state.
            if (callback != null)
                callback.onServiceEvent(serviceEvent);
            updateNotification();
        }
        @Override
        public void setWaypoints(float[] wpLocation) {
            if (callback != null)
                callback.setWaypoints(wpLocation);
        }
        @Override
        public double getSpeed() {
            // -1 stands in for a speed when no callback is attached.
            return callback != null ? callback.getSpeed() : -1;
        }
    }

    protected LocationManager locationManager;
    /**
     * Buffer that onGpsStatusChanged refills in place through getGpsStatus.
     */
    GpsStatus gpsStatus;
    private NotificationManager notificationManager;
    /**
     * Read from the sticky battery broadcast in onCreate and then kept current by the power
     * receivers; while true, updateInterval forces one fix per second.
     */
    private boolean charging = false;
    Handler handler;
    LocationSmsSender smsSender;
    FeedbackManager feedbackManager;

    /**
     * Created on first use by getConnection; later session changes are pushed to it by setSession
     * rather than building a new client.
     */
    private CommsManager connection = null;
    public SessionState getSession() {
        return session;
    }

    /**
     * userId -1 means no user; all four fields are persisted by saveSession and read back by
     * loadSession under matching keys.
     */
    public static class SessionState {
        public long userId = -1;
        public String nickname = "";
        public short role = -1;
        public boolean loggedInFromUI = false;
        public SessionState(long id, String nick, short role, boolean ui) {
            userId = id;
            nickname = nick;
            this.role = role;
            loggedInFromUI = ui;
        }
    }

    /**
     * Replaced by the stored session in onCreate.
     */
    private SessionState session = new SessionState(-1, "", (short)-1, false);
    private ForwardingListener listener = new ForwardingListener();

    public CommsManager getConnection() {
        if (connection == null) {
            connection = new ProtocolClient(this, session.userId, session.nickname, session.role);
            // The listener is attached as soon as the client exists, so its events reach
            // ForwardingListener from the start.
            getConnection().setListener(listener);
        }
        return connection;
    }

    public FixQuality getFixStatus() {
        return fixStatus;
    }

    /**
     * Changed through setFixStatus, except for the direct reset in primeLocation.
     */
    FixQuality fixStatus = FixQuality.Undefined;

    /**
     * Latest accepted fix from either GPS or the network fallback; latitude and longitude mirror
     * its coordinates.
     */
    TrackPoint lastLocation;
    double latitude;
    double longitude;
    /**
     * One slot per ServiceMode value, in milliseconds; 0 means that client wants no updates.
     */
    private long [] intervals = new long [] { 0,0,0};

    ShutdownTimer shutdownTimer;
    private final IBinder binder = new LocalBinder();
    /**
     * Each value is used as an index into intervals, so the values must stay 0 to 2 and distinct.
     */
    public enum ServiceMode
    {
        UI(0),
        Recording(1),
        EasyTracker (2);

        private final int value;
        ServiceMode(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }


    /**
     * The same id is used for every show and cancel, so one notification is replaced in place
     * rather than stacked.
     */
    private int notificationId = 343223414;

    public RalrovexGPSService() {
    }
    /**
     * ShutdownTimer stops the service only while this is false.
     */
    boolean bound = false;

    public class LocalBinder extends Binder {
        /**
         * The binder is local, so a bound client in the same process gets the service object
         * itself.
         */
        RalrovexGPSService getService() {
            // Return this instance of RalrovexGPSService so clients can call public methods
            Log.d("RalrovexGPSService", "getService:" + RalrovexGPSService.this);
            return RalrovexGPSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("RalrovexGPSService", "onBind:" + this);
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("RalrovexGPSService", "onUnbind:" + this);
        bound = false;
        // Returning true makes the system call onRebind on later binds, which sets bound again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("RalrovexGPSService", "onReBind:" + this);
        bound = true;
    }

    @Override
    public void onCreate() {
        Log.d("RalrovexGPSService", "onCreate:" + this);
        // Setup runs only while no instance is recorded; the static instance serves as the marker.
        if (!isRunning()) {
            // A null receiver only reads the sticky battery intent without registering anything;
            // EXTRA_PLUGGED above 0 means some power source, and a missing extra reads as -1, not
            // charging.
            Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            charging = plugged > 0;

            instance = this;
            handler = new Handler();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            shutdownTimer = new ShutdownTimer(this);
            // Each receiver registers itself in its constructor and is unregistered in onDestroy.
            powerConnectReceiver = new PowerConnectReceiver(this);
            screenOffReceiver = new ScreenOffReceiver(this);
            powerDisconnectReceiver = new PowerDisconnectReceiver(this);

            networkTimer = new NetworkTimer(this);
            smsSender = new LocationSmsSender(this);
            feedbackManager = new FeedbackManager(this);
            // Pending feedback is resumed as soon as the service starts.
            feedbackManager.processNext();

            loadSession();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; the service then reconnects
        // only if a UI login with a positive userId was saved, resumes pending feedback, and stops
        // itself when neither applies.
        if (intent == null) {
            boolean inProgress = false;
            if (session.userId > 0 && session.loggedInFromUI){
                connect(GeoUtils.getNickname(this), GeoUtils.getRole(this));
                inProgress = true;
            }
            if (feedbackManager.hasPending()) {
                feedbackManager.processNext();
                inProgress = true;
            }
        if (!inProgress)
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Pairs an emergency with its origin: true when it came in from the connection, false when
     * this service created it.
     */
    public static class LocationUpdate {
        public final Emergency event;
        public final boolean fromRemote;

        public LocationUpdate(Emergency event, boolean fromRemote) {
            this.event = event;
            this.fromRemote = fromRemote;
        }
    }

    /**
     * The emergency shown in the notification and sent again after pairing; null when there is
     * none.
     */
    private LocationUpdate trackEvent;

    public LocationUpdate getTrackEvent() {
        return trackEvent;
    }

    private void setTrackEvent(LocationUpdate update) {
        trackEvent = update;
    }

    public void refreshTrackEvent() {
        // An event with userId 0 or less has nothing to end and is dropped. Otherwise it is
        // ended with the sequence after the current one.
        if (getTrackEvent() != null && getTrackEvent().event.userId > 0) {
            setTrackEvent(new LocationUpdate(getConnection().endEmergency(getTrackEvent().event.userId, getTrackEvent().event.sequence + 1), false));
        }
        else
            setTrackEvent(null);

        // The SMS sender is reset whether the event was ended or dropped.
        smsSender.reset();
    }

    /**
     * Stores the period for one client and then applies the smallest non-zero period of all slots.
     * Example: UI 1000, Recording 0, EasyTracker 30000 gives 1000; with charging any non-zero
     * result becomes 1000. A repeated request with the same listener replaces the previous GPS
     * request, asking for a fix at most every interval ms and after at least 1 m of movement, and
     * the network timer follows the same delay.
     */
    private void updateInterval(ServiceMode client, long period){
        intervals[client.getValue()] = period;
        long interval = minInterval();
        if (0 == interval) {
            // All slots zero; stopTracking may still keep the GPS on while recording or connected.
            stopTracking();
        } else {
            if (isCharging() )
                interval = 1000;

            startTracking();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 1.0f, this);
            networkTimer.setDelay(interval);
        }
    }
    boolean isCharging() {
        return charging;
    }
    private long minInterval(){
        long result = 0;
        for (int i = 0; i < intervals.length; ++i){
            // While result is 0 each slot is taken as it comes; after that only a smaller positive
            // slot replaces it. Example {0, 5000, 2000}: 0, then 5000, then 2000. All zeros give
            // 0.
            if (0 == result || (intervals[i] > 0 && intervals[i] < result)) {
                result = intervals[i];
            }
        }
        return result;
    }

    private void refreshUiInterval() {
        // Re-applies the stored UI period, so the minimum and the charging override are computed
        // again.
        updateInterval(ServiceMode.UI, intervals[ServiceMode.UI.getValue()]);
    }

    /**
     * Asks for a fresh fix while tracking: the GPS request is renewed at the current interval.
     */
    public void requestLocationUpdate() {
        // The guard keeps this from starting tracking when it is off.
        if (isTracking())
            refreshUiInterval();
    }

    /**
     * Passive when no callback is attached, Interactive otherwise; with a callback and a known
     * fix, that fix is sent to the connection first.
     */
    private void updateConnectionMode() {
        ActivityMode mode = ActivityMode.Interactive;
        if (callback == null)
            mode = ActivityMode.Passive;
        else if (lastLocation != null) {
            getConnection().applyConfig(lastLocation);
        }
        getConnection().setActivityMode(mode);
    }

    private void updateNotification() {

        // The first matching state wins: emergency coordinates, then an active connection, then
        // recording, then plain GPS use; for example recording while the connection is active
        // shows the sending text.
        if (null != getTrackEvent()) {
            showNotification("N " + GeoUtils.formatCoordinate(getTrackEvent().event.location.getLatitude()) + "  E " + GeoUtils.formatCoordinate(getTrackEvent().event.location.getLongitude() ),
                    getText(R.string.emergency_location));
        }
        else if (getConnection().isActive()) {
            showNotification(getText(R.string.app_name), getText(R.string.sending_location_info));
        }
        else if (isRecording()) {
            showNotification(getText(R.string.app_name), getText(R.string.saving_location_info));
        }
        else if (isTracking()) {
            showNotification(getText(R.string.app_name), getText(R.string.using_gps));
        }
        else
            cancelNotification();
    }

    private void startTracking
            () {
        // Any pending shutdown is cancelled since a client wants fixes again.
        cancelShutdownTimer();
        if (!tracking) {
            // Set before primeLocation, whose nested updateInterval call comes back here and takes
            // the already-tracking branch rather than priming again.
            tracking = true;
            networkFallback.start();
            primeLocation();
        }
        else if (lastLocation != null){
            // Already tracking: the known fix is announced again so a newly attached callback can
            // redraw it.
            forwardEvent(GpsEvent.EGPSLocationFixStatusChanged);
            forwardEvent(GpsEvent.EGPSLocationChanged);
        if (isRecording())
            forwardEvent(GpsEvent.EGPSTrackUpdated);
        else
            forwardEvent(GpsEvent.EGPSTraceUpdated);
        }
        updateNotification();
    }

    private boolean isTracking() {
        return tracking;
    }

    private void stopTracking() {
        // GPS is released only when neither recording nor the connection needs it; otherwise
        // tracking stays true and only the notification is refreshed.
        if (!isRecording() && !getConnection().isActive()) {
            tracking = false;
            setFixStatus(FixQuality.Undefined);
            networkFallback.stop();
            if (null != locationManager) {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            }
        }
        updateNotification();
    }

    private Location primeLocation() {
        Location result = null;
        // Setting the field directly to Undefined makes the following NoFix a change, so the
        // fix-status event fires and the network fallback starts.
        fixStatus = FixQuality.Undefined;
        setFixStatus(FixQuality.NoFix);
        try {
            gpsStatus = locationManager.getGpsStatus(null);
            locationManager.addGpsStatusListener(RalrovexGPSService.this);

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled) {
                // Requests GPS updates at the current interval before the last known fix is read.
                refreshUiInterval();

                setLastLocation(TrackPoint.fromLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
                if (null != lastLocation) {
                    long locationTime = lastLocation.location.getTime();
                    long elapsedTime = System.currentTimeMillis() - locationTime;
                    long elapsedSeconds = elapsedTime / 1000;
                    // Only a last known fix under 60 seconds old is published: 45 s old is sent,
                    // 90 s old is not, though its coordinates are still copied.
                    if (elapsedSeconds < 60)
                        publishLocation(lastLocation);
                    latitude = lastLocation.location.getLatitude();
                    longitude = lastLocation.location.getLongitude();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, leaving the fix state as set so far.
            e.printStackTrace();
        }
        return lastLocation != null ? lastLocation.location : result;
    }

    /**
     * With no current best, any fix wins. Within two minutes accuracy decides, compared in metres
     * truncated to int. Example: the new fix is 30 s newer with accuracy 50 against 20, delta 30:
     * less accurate but not by more than 200, so it wins only from the same provider; a delta of
     * 250 never wins within that window.
     */
    private boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        final int TWO_MINUTES = 1000 * 60 * 2;
        boolean isBetter = true;

        if (null != currentBestLocation) {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = providersEqual(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else {
                    isBetter = false;
                }
            }
        }
        return isBetter;
    }

    /**
     * Null-safe comparison: two null providers count as equal.
     */
    private boolean providersEqual(String provider1, String provider2){
        if (null == provider1)
            return provider2 == null;
        else
            return provider1.equals(provider2);
    }

    /**
     * Notifies the callback first, then sends the fix to the connection if the network delay has
     * passed.
     */
    private void publishLocation(TrackPoint location) {
        forwardEvent(GpsEvent.EGPSLocationChanged);
        recordIfDue(lastLocation);
    }

    private void setLastLocation(TrackPoint location) {
        lastLocation = location;
    }

    /**
     * Due when the time since the connection's last update reaches the network delay minus 200 ms.
     * Example: delay 1000 and 850 ms since the last update gives 850 >= 800, so it is sent and the
     * timer restarted; after 700 ms nothing is sent. Returns whether it was sent.
     */
    private boolean recordIfDue(TrackPoint point) {
        boolean result = false;
        long sinceLastUpdate = System.currentTimeMillis() - getConnection().getLastUpdateTime();
        if (sinceLastUpdate >=  (networkTimer.getDelay() - 200)) {
            getConnection().applyConfig(point);
            networkTimer.restart();
            result = true;
        }
        return result;
    }

    boolean gpsEnabled = false;

    public boolean checkGpsEnabled() {
        gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // When GPS is off the callback is asked to show the settings alert; an exception
            // leaves the result false.
            if (!gpsEnabled)
                forwardEvent(GpsEvent.EGPSShowSettingsAlert);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpsEnabled;
    }

    public void sendLocation(GeoUtils.LatLon location, HelpType helpType) {
        // The projected point is only used in the SMS text.
        GeoUtils.GeoPoint geoPoint = GeoUtils.toGeoPoint(location.latitude, location.longitude);

        sendLocationSms(location, geoPoint, helpType);
    }

    public class LocationSmsSender extends SmsSender {
        public LocationSmsSender(Context context) {
            super(context);
        }

        @Override
        public void onSendStatus(SendStatus status) {
            if (SendStatus.Success == status){

            }
        }
    }

    private void sendLocationSms(GeoUtils.LatLon location, GeoUtils.GeoPoint geoPoint, HelpType helpType) {
        // The first line carries the projected coordinates rounded to whole units, y as N and x as
        // E; the second carries the formatted latitude and longitude.
        String message = "N " + Math.round(geoPoint.y) + "  E " + Math.round(geoPoint.x) + " \n";
        message += "N " + GeoUtils.formatCoordinate(location.latitude) + "  E " + GeoUtils.formatCoordinate(location.longitude) + "\n";

        String emergency = "Hätäpaikka - " + GeoUtils.getTitleSuffix();

        ArrayList<String> recipients = new ArrayList<String>();
        // Recipients are filled only when the group id of a duplicate of the connection equals
        // CHARNUM; otherwise no SMS goes out, but the emergency is still sent below.
        if (getConnection().duplicate().getGroupId() == CHARNUM)
        {
            recipients.add("+12025550101");
            recipients.add("+12025550102");
            recipients.add("+12025550103");
            recipients.add("+12025550104");
            recipients.add("+12025550105");
            recipients.add("+12025550106");
            recipients.add("+12025550107");
            recipients.add("+12025550108");
            recipients.add("+12025550109");
            recipients.add("+12025550110");
            recipients.add("+12025550111");
            recipients.add("+12025550112");
            recipients.add("+12025550113");
            recipients.add("+12025550114");
            recipients.add("+12025550115");
            recipients.add("+12025550116");
            recipients.add("+12025550117");
            recipients.add("+12025550116");
            recipients.add("+12025550118");
        }

        if (!recipients.isEmpty())
            smsSender.send(recipients,
                emergency + " \n" + message);
        // The emergency sent through the connection becomes the local track event, marked as not
        // remote.
        setTrackEvent(new LocationUpdate(getConnection().sendEmergency(emergency, new GpsFix(location.latitude, location.longitude), helpType), false));

        updateNotification();
    }

    private static final int CHARNUM = 10001;


    public void onNetworkLocation(TrackPoint location) {
        // Network fixes are ignored while a GPS fix is held; otherwise the first one, or one that
        // isBetterLocation prefers, is accepted and published.
        if (fixStatus != FixQuality.GPSFix
                && (lastLocation == null || isBetterLocation(location.location, lastLocation.location))) {
            setLastLocation(location);
            // NetworkFix leaves the fallback running, since only GPSFix stops it.
            setFixStatus(FixQuality.NetworkFix);
            publishLocation(lastLocation);
        }
    }

    private boolean tracking = false;
    TrackRecorder trackRecorder = new TrackRecorder();

    boolean recording = false;

    /**
     * While recording, points are appended and the distance summed; otherwise points are prepended
     * as a trace of at most 100, newest first, and the 101st insertion drops the oldest from the
     * end.
     */
    class TrackRecorder{
        LinkedList<TrackPoint> points = new LinkedList<TrackPoint>();
        float distance = 0.0f;

        public void clear() {
            distance = 0.0f;
            // A new list is assigned, so a list obtained earlier through getPoints keeps its
            // points; stopRecording relies on this.
            points = new LinkedList<TrackPoint>();
            forwardEvent(GpsEvent.EGPSTraceCleared);
        }

        void appendPoint(TrackPoint point){
            if (points.size() > 0) {
                TrackPoint last = points.peekLast();
                GeoUtils.GeoPoint a = GeoUtils.toGeoPoint(last.position.latitude, last.position.longitude), b = GeoUtils.toGeoPoint(point.position.latitude, point.position.longitude);
                // Distance accrues between projected coordinates of consecutive points, so it is
                // zero for a single point.
                distance += GeoUtils.distance(a.x, a.y, b.x, b.y);
            }
            points.addLast(point);
            forwardEvent(GpsEvent.EGPSTrackUpdated);
        }

        public float getDistance() {
            return distance;
        }

        void prependPoint(TrackPoint point){
            points.addFirst(point);
            if (points.size() > 100)
                points.removeLast();
            forwardEvent(GpsEvent.EGPSTraceUpdated);
        }


        public AbstractList<TrackPoint> getPoints() {
            return points;
        }
    }

    public void startRecording(){
        // Clearing first drops the unrecorded trace; the Recording slot then asks for one fix per
        // second.
        trackRecorder.clear();
        recording = true;
        updateInterval(ServiceMode.Recording, 1000);
        updateNotification();
    }

    public AbstractList<TrackPoint> stopRecording() {
        // The reference is taken before clear swaps in a new list, so the caller keeps the
        // recorded points; clearing the Recording slot may then stop tracking.
        AbstractList<TrackPoint> result = trackRecorder.getPoints();
        recording = false;
        trackRecorder.clear();
        updateInterval(ServiceMode.Recording, 0);
        updateNotification();

        return result;
    }

    public AbstractList<TrackPoint> getTrackPoints() {
        return trackRecorder.getPoints();
    }

    public float getTrackDistance(){
        return trackRecorder.getDistance();
    }

    public TrackPoint getLastLocation() {
        return lastLocation;
    }

    public void stopUpdates() {
        stopTracking();
    }

    private void forwardEvent(GpsEvent gpsEvent) {
        if (callback != null)
            callback.onGpsEvent(gpsEvent);
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Network-provider updates at most every 1000 ms and after 1 m of movement; started when
     * tracking starts or the GPS fix is lost, stopped on a GPS fix or when tracking stops.
     */
    NetworkLocationListener networkFallback = new NetworkLocationListener();

    class NetworkLocationListener implements LocationListener {
        boolean active = false;
        TrackPoint fallbackLocation;

        public void start() {
            if (!active ) {
                // If the network provider is disabled nothing happens and active stays false, so a
                // later start tries again.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, this);
                    fallbackLocation = TrackPoint.fromLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                    active = true;
                    if (null != fallbackLocation) {
                        // The last known network fix is offered at once, before any update
                        // arrives.
                        onNetworkLocation(fallbackLocation);
                    }
                }
            }
        }
        public void stop() {
            if (active) {
                active = false;
                if (null != locationManager)
                    locationManager.removeUpdates(this);
            }
        }
        @Override
        public void onLocationChanged(Location location) {
            fallbackLocation = TrackPoint.fromLocation(location);
            // Speed is set to 0 for network fixes.
            fallbackLocation.speed = 0.0f;
            onNetworkLocation(fallbackLocation);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    private NetworkTimer networkTimer;


    private PowerConnectReceiver powerConnectReceiver;
    private PowerDisconnectReceiver powerDisconnectReceiver;
    private ScreenOffReceiver screenOffReceiver;

    /**
     * Broadcast action used by NetworkTimer.
     */
    private static final String ACTION_GPS_NETWORK_TIMER = "gps_network_timer_message";

    private void showNotification(CharSequence text, CharSequence tickerText) {
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(getPackageName(),getPackageName()+".RalrovexActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // The request code comes from the current time, so each notification gets its own
        // PendingIntent; the cast to int keeps only the low bits.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0);

        Notification.Builder notification = new Notification.Builder(this)
                .setContentTitle(text)
                .setContentText(tickerText)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setLights(0xffff0000, 500, 500)
                .setWhen(0)
                .setAutoCancel(false);


        // Notification priority exists only from API 16, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.setPriority(Notification.PRIORITY_MAX);
        }
        // This local manager shadows the field of the same name.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.getNotification());
    }
    private void cancelNotification() {
        notificationManager.cancel(notificationId);
    }


    public class PowerConnectReceiver extends BroadcastReceiver {
        Context context;

        public PowerConnectReceiver(Context context) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
        }
        public void dispose() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED")){
                // Charging forces one fix per second, so the interval is recomputed at once.
                charging = true;
                refreshUiInterval();
            }
        }
    }

    public class PowerDisconnectReceiver extends BroadcastReceiver {
        Context context;
        public PowerDisconnectReceiver(Context context) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
        }
        public void dispose() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            //Check power is disconnect or not?
            if (action.equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED")){
                // The interval falls back to the smallest non-zero slot.
                charging = false;
                refreshUiInterval();
            }
        }
    }

    public class NetworkTimer extends PeriodicTimer {
        public NetworkTimer(Context context) {
            super(context, ACTION_GPS_NETWORK_TIMER);
        }

        @Override
        protected boolean shouldContinue() {
            // Returns false only when connected, a fix exists and recordIfDue sent it;
            // short-circuiting means recordIfDue is called only in that case.
            return getConnection().getConnectionState() != NioClient.ConnectionState.Connected || lastLocation == null || !recordIfDue(lastLocation);
        }
    }

    public class ScreenOffReceiver extends BroadcastReceiver {
        Context context;
        public ScreenOffReceiver(Context context){
            this.context = context;
            context.registerReceiver(this, new IntentFilter("android.intent.action.SCREEN_OFF"));
        }
        public void dispose() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
                // The notification is posted again when the screen turns off.
                updateNotification();
            }
        }
    }

    public void disconnect() {
        // Before the server has answered there is nothing to log out of and logout() leaves the
        // client trying to connect, so the client is shut down here.
        getConnection().logout();
        if (getConnection().getSessionState() == CommsManager.SessionState.Uninitialized)
            getConnection().disconnect();
        // Clearing this keeps a restart of the service from logging in again.
        session.loggedInFromUI = false;
        saveSession();
    }
    @Override
    public void onLocationChanged(Location location) {
        // A GPS fix stops the network fallback through setFixStatus.
        setFixStatus(FixQuality.GPSFix);
        setLastLocation(TrackPoint.fromLocation(location));
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        publishLocation(lastLocation);
        // Recording extends the track; otherwise the point joins the short newest-first trace.
        if (recording)
            trackRecorder.appendPoint(lastLocation);
        else
            trackRecorder.prependPoint(lastLocation);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Refills the shared buffer; only GPS_EVENT_STOPPED changes the fix state.
        locationManager.getGpsStatus(gpsStatus);
        if (event == GpsStatus.GPS_EVENT_STOPPED)
            setFixStatus(FixQuality.NoFix);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            // Any status other than AVAILABLE counts as a lost fix, which starts the network
            // fallback.
            if (status != LocationProvider.AVAILABLE){
                setFixStatus(FixQuality.NoFix);
            }
        }
    }

    private void setFixStatus(FixQuality status){
        // Acts only on a change, so the event fires once per transition; NetworkFix and Undefined
        // leave the fallback as it is.
        if (fixStatus != status) {
            fixStatus = status;
            switch (fixStatus) {
                case NoFix:
                    networkFallback.start();
                    break;
                case GPSFix:
                    networkFallback.stop();
                    break;
                default:
                    break;
            }

            forwardEvent(GpsEvent.EGPSLocationFixStatusChanged);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("RalrovexGPSService", "onDestroy:" + this);
        stopTracking();
        // stopTracking keeps the GPS on while recording or connected; a destroyed service lets go.
        networkFallback.stop();
        locationManager.removeUpdates(this);
        locationManager.removeGpsStatusListener(this);

        // Each receiver registered in onCreate is unregistered here.
        powerConnectReceiver.dispose();
        powerDisconnectReceiver.dispose();
        screenOffReceiver.dispose();

        smsSender.destroy();
        feedbackManager.stop();

        cancelNotification();
        shutdownTimer.dispose();
        networkTimer.destroy();
        getConnection().disconnect();

        // Clearing it lets a later onCreate initialize a new instance.
        instance = null;
    }

    private static final String ACTION_GPS_SHUTDOWN_TIMER = "gps_shutdown_timer_messsage";

    private void cancelShutdownTimer() {
        shutdownTimer.cancel();
    }

    /**
     * One-shot alarm 60 seconds of elapsed realtime ahead, able to wake the device, delivered as a
     * broadcast to its own receiver. When it fires, updates are stopped and the service stops
     * itself unless a client is bound. detachCallback arms it and startTracking cancels it.
     */
    public class ShutdownTimer {

        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimerFired();
            }
        };
        Context context;
        public ShutdownTimer(Context context) {
            this.context = context;
            IntentFilter intentFilter = new IntentFilter(ACTION_GPS_SHUTDOWN_TIMER);
            context.registerReceiver(receiver, intentFilter);
            alarmManager =  (AlarmManager) context.getSystemService(ALARM_SERVICE);
        }
        public void onTimerFired() {
            stopUpdates();
            if (!bound) {
                Log.d("MapitreGPSService", "messageReceived stopSelf");
                stopSelf();
            }
        }
        AlarmManager alarmManager;
        PendingIntent pendingIntent;

        public void start() {
            // Any earlier alarm is dropped first, so the 60 seconds always count from the latest
            // start.
            cancel();
            Intent intent = new Intent(ACTION_GPS_SHUTDOWN_TIMER);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, pendingIntent);
        }
        public void cancel() {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
            }

        }
        public void dispose() {
            cancel();
            context.unregisterReceiver(receiver);
        }
    }

    public void setSession(SessionState session) {
        this.session = session;
        // A ready connection gets the new name and role right away; otherwise they are stored on
        // the client for its next login, and the cast matches what getConnection creates.
        if (getConnection().isReady()) {
            getConnection().sendUserStatus(this.session.nickname, this.session.role);
        } else {
            ((ProtocolClient)getConnection()).setGroupSession(this.session.userId, this.session.nickname, this.session.role);
        }
        saveSession();
    }

    public void submitFeedback(GeoUtils.Feedback feedback) {
        feedbackManager.submit(feedback);
    }

    /**
     * The single attached UI listener; each relay in this class checks it for null.
     */
    private GpsEventListener callback = null;

    public void attachCallback(GpsEventListener callback) {
        // Switching to Interactive first means the connection has the latest fix before the UI
        // slot starts one-second tracking.
        this.callback = callback;
        this.updateConnectionMode();

        updateInterval(ServiceMode.UI, 1000);
    }
    public void detachCallback() {
        callback = null;
        this.updateConnectionMode();

        // The shutdown timer is armed only when nothing keeps the service busy: not recording, no
        // active connection and no pending feedback.
        if (!isRecording() && !getConnection().isActive() && !feedbackManager.hasPending())
            shutdownTimer.start();
        updateInterval(ServiceMode.UI, 0);
        updateNotification();
    }

    public boolean joinSession(String nickname, int role) {
        // The result of connect is stored and saved, so a restarted service reconnects only after
        // a successful UI login.
        session.loggedInFromUI = connect(nickname, role);
        saveSession();
        return session.loggedInFromUI;
    }

    /**
     * Logs in as nickname with role, which go into the session; the group server's host and port
     * are the IPADDRESS and IPPORT settings.
     */
    private boolean connect(String nickname, int role) {
        // userId and loggedInFromUI carry over; setSession pushes the new name and role to the
        // connection and saves them.
        setSession(new SessionState(session.userId, nickname, (short) role, session.loggedInFromUI));
        // The port resource is parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        return getConnection().connect(getString(R.string.IPADDRESS), Integer.parseInt(getString(R.string.IPPORT)));
    }

    private void loadSession() {
        SharedPreferences share = getSharedPreferences("service_settings", MODE_PRIVATE);
        // Missing keys give -1, an empty nickname, role -1 and false.
        session = new SessionState(share.getLong("userId", -1), share.getString("nickname", ""), (short)share.getInt("role", -1),
                share.getBoolean("loggedInFromUI", false));
    }

    private void saveSession() {
        SharedPreferences.Editor editor = getSharedPreferences("service_settings", MODE_PRIVATE).edit();
        editor.putLong("userId", session.userId);
        editor.putString("nickname", session.nickname);
        // role is widened from short to int here and narrowed back in loadSession.
        editor.putInt("role", session.role);
        editor.putBoolean("loggedInFromUI", session.loggedInFromUI);
        // commit writes synchronously, so the session is on disk before this returns.
        editor.commit();
    }
}
