/*
 * Runs a client session state machine over the message client inherited from CommsManager: login,
 * then joining or pairing into a group, then connected tracking. Each incoming message goes first
 * through onMessage, which moves the session state and updates the stored peers, geo points,
 * emergencies and pairing waypoints. onFrameDone then reads the same stored lastMessage and the
 * resulting state, reports a connection event and posts listener callbacks to the UI thread. The
 * outgoing send methods check the session state first, and most of them set Error when called in a
 * state that does not allow them. The two nested stores hold geo points and emergencies under
 * read-write locks and hand out list copies.
 */
package com.ralrovex.protocol;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrovex.common.GeoUtils;
import com.ralrovex.common.GpsEventListener;
import com.ralrovex.common.GpsFix;
import com.ralrovex.common.TrackPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Group identity, clock offset, pending waypoints and lastMessage are shared between the receive
 * path (onMessage, onFrameDone) and the send methods, so the send methods build their messages
 * from whatever the last received frames stored.
 */
public class ProtocolClient extends CommsManager {

    /**
     * Holds at most one point per groupId, because update merges into a matching entry and appends
     * only when there is none. A Remove for an unknown groupId is dropped, not stored.
     */
    public static class GeoPointStore {

        private ArrayList<Messages.GeoPoint> points = new ArrayList<>();

        /**
         * snapshot takes the read lock and update and clear take the write lock, so a reader never
         * sees a list halfway through a change.
         */
        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public ArrayList<Messages.GeoPoint> snapshot() {

            lock.readLock().lock();

            try {
                // Only the list is copied. The elements are the same GeoPoint objects, so changing
                // a field on a returned point changes the stored one as well.
                return new ArrayList<>(points);
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Example: if a point with groupId 5 is stored, an update for groupId 5 with Create copies
         * its name, operation and location into the stored object, and the same update with Remove
         * deletes it. An update for groupId 7 with Remove changes nothing, and one with Create is
         * appended.
         */
        public void update(Messages.GeoPoint geoPoint) {

            lock.writeLock().lock();

            try {
                Messages.GeoPoint p;

                boolean clear = true;
                for (Iterator<Messages.GeoPoint> iter = points.iterator(); iter.hasNext(); ) {
                    p = iter.next();

                    //skip every non-matching groups
                    if (p.groupId != geoPoint.groupId) {
                        continue;
                    }

                    clear = false;

                    if (Messages.GeoPointOperation.Remove == geoPoint.operation) {
                        // The list is changed directly during iteration. The return right after
                        // keeps the iterator from advancing again, which would throw
                        // ConcurrentModificationException on an ArrayList.
                        points.remove(p);
                    } else {
                        // The stored object keeps its identity and takes the incoming fields; the
                        // incoming object itself is not kept.
                        p.name = geoPoint.name;
                        p.operation = geoPoint.operation;

                        p.location = geoPoint.location;
                    }
                    // Only the first match is handled, which fits the one-entry-per-groupId rule.
                    return;
                }

                // Reached only when no stored point had this groupId.
                if (clear) {
                    if (Messages.GeoPointOperation.Remove != geoPoint.operation) {
                        points.add(geoPoint);
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {

            } finally {
                lock.writeLock().unlock();
            }
        }

        public void clear() {
            lock.writeLock().lock();

            try {
                // Swaps in a fresh empty list under the write lock; lists already handed out by
                // snapshot are separate copies and keep their contents.
                points = new ArrayList<Messages.GeoPoint>();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Works like GeoPointStore, but entries are keyed by userId, and the End pairing state plays
     * the part of Remove: it deletes a matching entry and is ignored for an unknown userId.
     */
    public static class EmergencyStore {

        private ArrayList<Messages.Emergency> events = new ArrayList<>();

        private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public ArrayList<Messages.Emergency> snapshot() {

            lock.readLock().lock();

            try {
                return new ArrayList<>(events);
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Example: with an event for userId 3 stored, an Initiated update for userId 3 overwrites
         * its message, state, help type and location in place. An End update for userId 3 removes
         * it, and an End for userId 9 that is not stored does nothing.
         */
        public void update(Messages.Emergency emergency) {

            lock.writeLock().lock();

            try {
                Messages.Emergency p;

                boolean clear = true;
                for (Iterator<Messages.Emergency> iter = events.iterator(); iter.hasNext(); ) {
                    p = iter.next();

                    if (p.userId != emergency.userId) {
                        continue;
                    }

                    clear = false;

                    if (Messages.PairingState.End == emergency.pairingState) {
                        // As in GeoPointStore, the return after this removal stops the iterator
                        // from being advanced on the changed list.
                        events.remove(p);
                    } else {
                        p.message = emergency.message;
                        p.pairingState = emergency.pairingState;
                        p.helpType = emergency.helpType;
                        p.location = emergency.location;
                    }
                    return;
                }

                if (clear) {
                    if (Messages.PairingState.End != emergency.pairingState) {
                        // Only non-End events are appended, so an ended emergency never enters the
                        // store.
                        events.add(emergency);
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {

            } finally {
                lock.writeLock().unlock();
            }
        }

        public void clear() {
            lock.writeLock().lock();

            try {
                // Replaces the list under the write lock instead of emptying it in place.
                events = new ArrayList<>();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * PAIRINGUPDATE messages received while logging in or pairing queue here, and
     * flushPendingUpdates drains the queue when an OK frame completes. This list has no lock of
     * its own.
     */
    ArrayList<Messages.PairingUpdate> pendingUpdates = new ArrayList<>();
    GeoPointStore geoPoints = new GeoPointStore();
    EmergencyStore emergencies = new EmergencyStore();
    /**
     * Set from GROUPCONFIG messages and handed to listener.setFixInterval in onFrameDone.
     */
    private int groupConfig;
    /**
     * -1 means no group. onFrameDone joins a group after a successful login only when this is
     * above 0.
     */
    long groupId = -1;
    /**
     * Last position from applyConfig, used in the login message and by startPairing.
     */
    double latitude = 0;
    double longitude = 0;
    String groupName;
    short groupOption;
    /**
     * Server clock minus local clock, set on GROUPCONFIG. sendPosition shifts outgoing fixes by it
     * and applyLocationUpdate shifts incoming ones by its negation.
     */
    private long timeOffset = 0;
    private int protocolVersion = 0;
    private int userId = 0;
    /**
     * Set from a successful LOGINSTATUS, together with protocolVersion and userId.
     */
    public String token = "";
    Messages.PairingMode pairingType = Messages.PairingMode.Uninitialized;
    /**
     * Stamped by applyConfig while connected and reset to 0 by setGroupSession.
     */
    private long lastUpdateTime = 0;

    /**
     * Set by onMessage for every message and read by onFrameDone, so the two must run in that
     * order for each frame.
     */
    Messages.Message lastMessage = null;

    /**
     * Only stores the group fields; nothing is sent until the connection reports Connected and
     * sendLogin runs.
     */
    public ProtocolClient(Context context, long groupId, String groupName, short groupOption) {
        super(context);
        setGroupSession(groupId, groupName, groupOption);
    }

    /**
     * A known peer gets the fix shifted by -timeOffset, the reverse of the shift sendPosition
     * applies. An unknown userId instead causes a status request, and the USERSTATUS reply is what
     * adds the peer through upsertDevice.
     */
    private void applyLocationUpdate(Messages.LocationUpdate update) {
        CommsManager.Peer peer = findDevice(update.userId);

        if (peer != null) {
            peer.location = update.location.withTimeShift(-timeOffset);
        } else {
            requestUserStatus(update.userId);
        }
    }

    private void addPairingUpdate(Messages.PairingUpdate update) {
        pendingUpdates.add(update);
    }

    /**
     * Allowed in Connected, LoggedIn and the three pairing states. Anywhere else it sends nothing,
     * moves the session to Error and returns false.
     */
    private boolean requestUserStatus(long userId) {

        boolean result = true;

        if (getSessionState() == SessionState.Connected ||
                getSessionState() == SessionState.PairingWaitingEnd ||
                getSessionState() == SessionState.PairingWaitingGroupConfig ||
                getSessionState() == SessionState.LoggedIn ||
                getSessionState() == SessionState.PairingWaitingType) {
            this.client.sendMessage(new BinaryMessage.GetUserStatusMessage(userId));
        } else {
            setSessionState(SessionState.Error);
            result = false;
        }
        return result;
    }

    /**
     * Projects each queued latitude and longitude with GeoUtils.toGeoPoint into x and y floats
     * stored in pairs. Three updates give a six-element array x0, y0, x1, y1, x2, y2. An empty
     * queue still posts an empty array.
     */
    private void flushPendingUpdates() {

        final float[] waypoints = new float[this.pendingUpdates.size() * 2];

        int n = 0;
        for (Messages.PairingUpdate pairingUpdate : pendingUpdates) {
            GeoUtils.GeoPoint gpoint = GeoUtils.toGeoPoint(
                    pairingUpdate.latitude,
                    pairingUpdate.longitude);
            waypoints[n * 2] = (float) gpoint.x;
            waypoints[n * 2 + 1] = (float) gpoint.y;
            n++;
        }

        // The queue is emptied before posting, so the next batch starts fresh, while the Runnable
        // keeps its own array.
        pendingUpdates.clear();

        postToUi(new Runnable() {
            @Override
            public void run() {
                // The listener is checked again when the task runs on the UI thread, because the
                // field is read at that later time and may have changed since posting.
                if (ProtocolClient.this.listener != null) {
                    ProtocolClient.this.listener.setWaypoints(waypoints);
                }
            }
        });
    }

    /**
     * Empties both stores and tells the listener about each removed entry by marking it Remove or
     * End before posting. With no listener set, the stores are left as they are.
     */
    private void clearStoredEvents() {
        if (listener != null) {

            ArrayList<Messages.GeoPoint> snapshot = new ArrayList<>(geoPoints.snapshot());
            geoPoints.clear();
            for (final Messages.GeoPoint point : snapshot) {
                // The marked object is the one that was stored; the store already points to a new
                // list, so the change reaches only the listener.
                point.operation = Messages.GeoPointOperation.Remove;
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (ProtocolClient.this.listener != null) {
                            ProtocolClient.this.listener.onGeoPoint(point);
                        }
                    }
                });
            }

            ArrayList<Messages.Emergency> emergencySnapshot = new ArrayList<>(emergencies.snapshot());
            emergencies.clear();
            for (final Messages.Emergency event : emergencySnapshot) {
                event.pairingState = Messages.PairingState.End;
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (ProtocolClient.this.listener != null) {
                            ProtocolClient.this.listener.onEmergency(event);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getPollInterval() {
        // Always 0 for this client.
        return 0;
    }

    @Override
    public Messages.Emergency endEmergency(long userId, int sequence) {

        // The sequence is passed through unchanged. The event is built with the End
        // state and an all-zero fix.
        Messages.Emergency result = createEvent(
                userId,
                "",
                new GpsFix(0, 0, 0, 0, 0, 0),
                Messages.PairingState.End,
                Messages.HelpType.Uninitialised,
                sequence);

        // The event is returned even when the session is not Connected, in which case createEvent
        // sent nothing.
        return result;
    }

    /**
     * Builds the emergency with the current groupId and sends it only while Connected. In any
     * other state it is returned unsent and, unlike most send methods here, the session state is
     * left unchanged. The returned object can later go out again through resendEmergency.
     */
    public Messages.Emergency createEvent(long userId, String message, GpsFix location,
                                          Messages.PairingState pairingState, Messages.HelpType helpType, int sequence) {

        BinaryMessage.EmergencyMessage msg = new BinaryMessage.EmergencyMessage(
                userId,
                groupId,
                helpType,
                pairingState,
                message,
                location,
                sequence);

        if (getSessionState() == SessionState.Connected) {
            this.client.sendMessage(msg);
        }
        return msg;
    }

    @Override
    public Messages.Emergency sendEmergency(String message, GpsFix location, Messages.HelpType helpType) {
        // A new emergency uses userId 0, sequence 0 and the Initiated state.
        return createEvent(0, message,
                location,
                Messages.PairingState.Initiated,
                helpType, 0);
    }

    /**
     * Only the logged-in and pairing states may send a pairing location. Connected is not among
     * them, so calling this after pairing ends sets Error; applyConfig sends through sendPosition
     * in that state instead.
     */
    public void sendLocation(double latitude, double longitude) {
        if (getSessionState() == SessionState.PairingWaitingEnd ||
                getSessionState() == SessionState.PairingWaitingGroupConfig ||
                getSessionState() == SessionState.LoggedIn ||
                getSessionState() == SessionState.PairingWaitingType) {

            this.client.sendMessage(new BinaryMessage.PairingUpdateMessage(latitude, longitude));
        } else {
            setSessionState(SessionState.Error);
        }
    }

    /**
     * Allowed only from LoggedIn. The state moves to PairingWaitingType before sending, so the
     * PAIRINGTYPE reply is handled by the matching branch of onMessage.
     */
    public void startEasyTracker(double latitude, double longitude, String name) {

        if (getSessionState() != SessionState.LoggedIn) {
            setSessionState(SessionState.Error);
        } else {
            setSessionState(SessionState.PairingWaitingType);
            BinaryMessage.PairingMessage pairingMessage =
                    new BinaryMessage.PairingMessage(Messages.ClientKind.EasyTracker, latitude, longitude, name, "", (short) 0);

            this.client.sendMessage(pairingMessage);
        }
    }

    /**
     * Asks for removal only. The local store changes only when a GEOPOINT message is processed in
     * onMessage.
     */
    @Override
    public void removeGeoPoint(long groupId) {

        if (getSessionState() != SessionState.Connected) {
            setSessionState(SessionState.Error);
        } else {
            BinaryMessage.GeoPointMessage geoPointMessage = new BinaryMessage.GeoPointMessage();

            geoPointMessage.location = new GpsFix();
            geoPointMessage.name = "";
            geoPointMessage.operation = Messages.GeoPointOperation.Remove;
            geoPointMessage.groupId = groupId;

            this.client.sendMessage(geoPointMessage);
        }
    }

    /**
     * Sends nothing. After the next successful login, onFrameDone joins this group when groupId is
     * above 0.
     */
    public void setGroupSession(long groupId, String groupName, short groupOption) {

        this.groupId = groupId;
        this.groupName = groupName;
        this.groupOption = groupOption;

        lastUpdateTime = 0L;
    }

    /**
     * Kept even when it is not sent, so it holds the most recent mode whatever the session state.
     */
    Messages.ActivityMode trackingMode = Messages.ActivityMode.Uninitialised;

    @Override
    public void setActivityMode(Messages.ActivityMode mode) {
        this.trackingMode = mode;

        if (getSessionState() == SessionState.Connected) {
            BinaryMessage.ActivityStatusMessage msg = new BinaryMessage.ActivityStatusMessage(mode);
            this.client.sendMessage(msg);
        }
    }

    /**
     * Sends the same object again, only while Connected; otherwise it is dropped without changing
     * state.
     */
    @Override
    public void resendEmergency(Messages.Emergency e) {
        if (getSessionState() ==  SessionState.Connected) {
            client.sendMessage(e);
        }
    }

    /**
     * Closed is reported as LoggedOut, Connecting and Connected both as Online, and every other
     * state as Offline. A new Connected connection also starts a login, which moves the session to
     * Login.
     */
    @Override
    public void onConnectionStateChanged(NioClient.ConnectionState state) {

        Log.d("RalrovexProtocolBase",  "onConnectionEvent: " + state);

        switch (state) {
            case Closed:
                setConnectionStatus(GpsEventListener.ServiceEvent.LoggedOut);
                break;

            case Connecting:
            case Connected:
                setConnectionStatus(GpsEventListener.ServiceEvent.Online);
                break;

            default:
                setConnectionStatus(GpsEventListener.ServiceEvent.Offline);
                break;
        }

        if (state == NioClient.ConnectionState.Connected) {
            sendLogin();
        }
    }

    /**
     * The position is always stored. If connected, the update time is stamped, then the logged-in
     * and pairing states send a pairing location, Connected sends a full fix, and states such as
     * Login or Error send nothing.
     */
    @Override
    public void applyConfig(TrackPoint config) {
        this.latitude = config.location.getLatitude();
        this.longitude = config.location.getLongitude();

        if (isConnected()) {

            lastUpdateTime = System.currentTimeMillis();

            // Because this condition is negated, the else branch covers exactly the four states
            // that sendLocation accepts.
            if (getSessionState() != SessionState.PairingWaitingEnd &&
                    getSessionState() != SessionState.PairingWaitingGroupConfig &&
                    getSessionState() != SessionState.LoggedIn &&
                    getSessionState() != SessionState.PairingWaitingType) {

                if (getSessionState() == SessionState.Connected) {

                    // Without an altitude the value falls back to listener.getSpeed() when a
                    // listener is set, and any negative result becomes -300.0f. Example: no
                    // listener leaves -1.0f, which then becomes -300.0f.
                    if (!config.hasAltitude()) {
                        config.altitude = -1.0f;

                        if (listener != null) {
                            config.altitude = (float) listener.getSpeed();
                        }

                        if (config.altitude < 0) {
                            // this means altitude was not available on the device
                            config.altitude = -300.0f;
                        }
                    }

                    this.sendPosition(new GpsFix(
                            config.location.getLatitude(),
                            config.location.getLongitude(),
                            config.altitude,
                            config.getTime(),
                            config.speed,
                            (int) config.location.getAccuracy()));
                }
            } else {
                this.sendLocation(this.latitude, this.longitude);
            }
        }
    }

    /**
     * Only while Connected. The fix time is shifted by timeOffset before sending, the reverse of
     * the shift applyLocationUpdate makes on received fixes.
     */
    public void sendPosition(GpsFix location) {

        if (getSessionState() != SessionState.Connected) {
            setSessionState(SessionState.Error);
        } else {
            BinaryMessage.LocationUpdateMessage msg = new BinaryMessage.LocationUpdateMessage();
            msg.userId = groupId;

            msg.location = location.withTimeShift(timeOffset);
            this.client.sendMessage(msg);
        }
    }

    @Override
    public void setListener(GpsEventListener l) {
        // Only delegates to the base class.
        super.setListener(l);
    }

    /**
     * Creates a named geo point. As with removeGeoPoint, the local store is not touched until a
     * GEOPOINT message comes back through onMessage.
     */
    @Override
    public void sendPosition(String name, double latitude, double longitude) {

        if (getSessionState() != SessionState.Connected) {
            setSessionState(SessionState.Error);
        } else {
            BinaryMessage.GeoPointMessage geoPointMessage = new BinaryMessage.GeoPointMessage();

            geoPointMessage.location = new GpsFix(
                    latitude,
                    longitude
            );
            geoPointMessage.name = name;
            geoPointMessage.operation = Messages.GeoPointOperation.Create;

            this.client.sendMessage(geoPointMessage);
        }
    }

    /**
     * Only while Connected; the new name and role are stored for later messages as well. A
     * negative role is clamped, so -3 is sent as 0.
     */
    @Override
    public void sendUserStatus(String name, short role) {

        if (getSessionState() != SessionState.Connected) {
            setSessionState(SessionState.Error);
        } else {
            this.groupName = name;
            this.groupOption = role;

            if (this.groupOption < 0) {
                this.groupOption = 0;
            }

            BinaryMessage.UserStatusMessage msg = new BinaryMessage.UserStatusMessage();
            msg.status = Messages.UserStatus.Online;
            msg.role = this.groupOption;
            msg.userId = groupId;
            msg.name = name;
            msg.nickname = "";
            msg.photo = "";

            this.client.sendMessage(msg);
        }
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Handling depends on the current session state. Each state accepts some message types and
     * moves to Error, LoginFailed or JoinFailed on others. The method always returns true, so
     * failures show only as a session state, which onFrameDone reads next.
     */
    @Override
    public boolean onMessage(Messages.Message message) {

        // Stored before any branch runs, so onFrameDone and getCurrentMessageType see this message
        // even when a branch sets an error state.
        lastMessage = message;
        SessionState state = getSessionState();

        switch (state) {
            // Any reply other than a successful LOGINSTATUS, including an ERROR, ends in
            // LoginFailed. onFrameDone then reports the failure.
            case Login:

                if (message.getType() == Messages.MessageType.LOGINSTATUS) {
                    Messages.LoginStatus loginStatus = (Messages.LoginStatus) message;

                    if (Messages.LoginResult.Success == loginStatus.result) {

                        protocolVersion = loginStatus.protocolVersion;
                        userId = loginStatus.appVersion;
                        token = loginStatus.token;

                        setSessionState(SessionState.LoggedIn);
                    } else {
                        setSessionState(SessionState.LoginFailed);
                    }
                } else if (message.getType() == Messages.MessageType.ERROR) {

                    Log.d("Ralrovex", "Got error on login:" + ((Messages.Error) message).errorCode);
                    setSessionState(SessionState.LoginFailed);
                } else {
                    setSessionState(SessionState.LoginFailed);
                }
                break;

            // Pairing is still open here, so waypoints and peer locations are accepted alongside
            // the PAIRINGTYPE reply. OK is ignored, ERROR gives JoinFailed and any other type
            // gives Error.
            case PairingWaitingType:
                if (message.getType() == Messages.MessageType.PAIRINGTYPE) {

                    Messages.PairingTypeMessage pairingType = (Messages.PairingTypeMessage) message;
                    // The state moves forward before the mode is checked, so an Uninitialized mode
                    // overrides it with Error and the server's groupId is not taken.
                    setSessionState(SessionState.PairingWaitingGroupConfig);

                    this.pairingType = pairingType.mode;

                    if (Messages.PairingMode.Uninitialized == this.pairingType) {
                        setSessionState(SessionState.Error);
                    } else {
                        this.groupId = pairingType.groupId;
                    }
                } else if (message.getType() == Messages.MessageType.PAIRINGUPDATE) {
                    addPairingUpdate((Messages.PairingUpdate) message);
                } else if (message.getType() == Messages.MessageType.LOCATIONUPDATE) {
                    applyLocationUpdate((Messages.LocationUpdate) message);
                } else if (message.getType() == Messages.MessageType.OK) {
                } else if (message.getType() == Messages.MessageType.ERROR) {
                    setSessionState(SessionState.JoinFailed);
                } else {
                    setSessionState(SessionState.Error);
                }
                break;

            // GROUPCONFIG fixes the clock offset and answers with an Added user status carrying
            // the group name and role. Waypoints and locations are still accepted, OK is ignored,
            // and anything else gives Error.
            case PairingWaitingGroupConfig:
                if (message.getType() == Messages.MessageType.GROUPCONFIG) {

                    Messages.GroupConfig config = (Messages.GroupConfig) message;

                    setSessionState(SessionState.PairingWaitingEnd);

                    // difference between the server clock and the local clock
                    this.timeOffset = config.timestamp - System.currentTimeMillis();
                    // Example: a server timestamp of 1,000,500 received at local time 1,000,000
                    // gives a timeOffset of 500.
                    this.groupConfig = config.config;

                    if (this.groupOption < 0) {
                        this.groupOption = 0;
                    }

                    BinaryMessage.UserStatusMessage msg = new BinaryMessage.UserStatusMessage();
                    msg.nickname = "";
                    msg.userId = groupId;
                    msg.name = groupName;
                    msg.role = this.groupOption;
                    msg.status = Messages.UserStatus.Added;

                    this.client.sendMessage(msg);

                } else if (message.getType() == Messages.MessageType.PAIRINGUPDATE) {
                    addPairingUpdate((Messages.PairingUpdate) message);
                } else if (message.getType() == Messages.MessageType.LOCATIONUPDATE) {
                    applyLocationUpdate((Messages.LocationUpdate) message);
                } else if (message.getType() == Messages.MessageType.OK) {
                } else {
                    setSessionState(SessionState.Error);
                }
                break;

            // Only PAIRINGUPDATE changes anything here. Every other type, ERROR included, leaves
            // the state as it is.
            case LoggedIn:
                if (message.getType() == Messages.MessageType.PAIRINGUPDATE) {
                    addPairingUpdate((Messages.PairingUpdate) message);
                } else if (message.getType() == Messages.MessageType.OK) {

                } else {
                    if (message.getType() == Messages.MessageType.ERROR) {
                    }
                }
                break;

            // PAIRINGEND completes pairing and moves to Connected; USERSTATUS adds or updates a
            // peer.
            case PairingWaitingEnd:
                if (message.getType() == Messages.MessageType.PAIRINGEND) {
                    setSessionState(SessionState.Connected);
                } else if (message.getType() == Messages.MessageType.USERSTATUS) {

                    upsertDevice((Messages.UserStatusMessage) message);

                } else if (message.getType() == Messages.MessageType.PAIRINGUPDATE) {
                    addPairingUpdate((Messages.PairingUpdate) message);
                } else if (message.getType() == Messages.MessageType.LOCATIONUPDATE) {
                    applyLocationUpdate((Messages.LocationUpdate) message);
                } else if (message.getType() == Messages.MessageType.OK) {


                } else {
                    setSessionState(SessionState.Error);
                }
                break;

            // LOCATIONUPDATEHISTORY and GROUPDESTROYED are accepted without changing state, as are
            // PAIRINGUPDATE, PAIRINGEND and OK. Any type not listed gives Error.
            case Connected:
                if (message.getType() == Messages.MessageType.LOCATIONUPDATE) {
                    applyLocationUpdate((Messages.LocationUpdate) message);

                } else if (message.getType() == Messages.MessageType.LOCATIONUPDATEHISTORY) {


                } else if (message.getType() == Messages.MessageType.USERSTATUS) {

                    upsertDevice((Messages.UserStatusMessage) message);

                } else if (message.getType() == Messages.MessageType.GROUPDESTROYED) {

                } else if (message.getType() == Messages.MessageType.GEOPOINT) {

                    Messages.GeoPoint geoPoint = ((Messages.GeoPoint) message);

                    // The store merges by groupId. onFrameDone then hands the received message
                    // object, not the stored entry, to the listener.
                    geoPoints.update(geoPoint);

                } else if (message.getType() == Messages.MessageType.EMERGENCY) {

                    Messages.Emergency emergency = ((Messages.Emergency) message);

                    emergencies.update(emergency);

                } else if (message.getType() == Messages.MessageType.GROUPCONFIG) {

                    // Only the fix interval is refreshed here; timeOffset is computed only during
                    // pairing.
                    groupConfig = ((Messages.GroupConfig) message).config;
                } else if (message.getType() != Messages.MessageType.PAIRINGUPDATE &&
                        message.getType() != Messages.MessageType.PAIRINGEND &&
                        message.getType() != Messages.MessageType.OK) {

                    setSessionState(SessionState.Error);
                }

                break;
        }

        return true;
    }

    /**
     * The group fields are stored even when the state is wrong, but a join is sent only from
     * LoggedIn. The state moves to PairingWaitingType before sending so the reply is matched.
     */
    public void joinGroup(long groupId, String groupName, short groupOption) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupOption = groupOption;

        if (getSessionState() != SessionState.LoggedIn) {
            setSessionState(SessionState.Error);
        } else {
            setSessionState(SessionState.PairingWaitingType);
            BinaryMessage.JoinGroupMessage joinGroupMessage = new BinaryMessage.JoinGroupMessage();

            joinGroupMessage.groupId = groupId;
            joinGroupMessage.role = groupOption;
            joinGroupMessage.groupId = groupId;
            joinGroupMessage.groupName = groupName;

            this.client.sendMessage(joinGroupMessage);
        }
    }

    public void sendLogin() {
        // Set before sending so the LOGINSTATUS reply is handled by the Login branch of onMessage.
        setSessionState(SessionState.Login);

        // Keeps only the part before the first ';'. Example: "Maker Phone;b" becomes "Maker
        // Phone". With no ';' the whole string is element 0.
        String modelName = (Build.MANUFACTURER + " " + Build.MODEL).split(";", -1)[0];

        BinaryMessage.ClientVersionMessage msg = new BinaryMessage.ClientVersionMessage();

        msg.versionCode = 14;
        msg.location = new GeoUtils.LatLon(latitude, longitude);
        msg.timestamp = groupId;
        msg.versionName = modelName;
        msg.clientType = Messages.ClientType.EasyTracker;

        this.client.sendMessage(msg);
    }

    /**
     * Runs after onMessage for the same frame and turns the resulting state and message type into
     * a connection event and UI callbacks. Returning false reports a failed frame.
     */
    @Override
    public boolean onFrameDone() {

        boolean result = true;

        // A failing frame logs the last message and the state before the error, reports a protocol
        // error and returns false.
        if (hasError()) {
            // lastMessage is dereferenced here, so this path needs a message to have been received
            // first.
            Log.d("ralrovex", "Client detected PROTOCOLERROR:" + lastMessage.toString() + " in state:" + getPreviousSessionState());
            setConnectionStatus(GpsEventListener.ServiceEvent.ProtocolError);
            result = false;
        } else {

            switch (getCurrentMessageType()) {

                case LOGINSTATUS:
                    if (getSessionState() == SessionState.LoginFailed) {   // response on login

                        setConnectionStatus(GpsEventListener.ServiceEvent.LogInFailed);
                        // A rejected login also drops the connection.
                        disconnect();
                        result = false;
                    } else if (getSessionState() == SessionState.LoggedIn) {

                        setConnectionStatus(GpsEventListener.ServiceEvent.LoggedIn);

                        // With the default groupId of -1, login stops at LoggedIn and the group
                        // must be joined later.
                        if (groupId > 0) {

                            joinGroup(groupId, groupName, groupOption);
                        }
                    }
                    break;

                // An error during login is reported as a protocol-version failure or a plain login
                // failure. A join failure clears peers and stored events. An ERROR in any other
                // state reports nothing and the frame succeeds.
                case ERROR:

                    if (getSessionState() == SessionState.LoginFailed) {

                        Messages.Error error = ((Messages.Error) lastMessage);

                        // The error code is compared with the code of the WrongProtocolVersion
                        // login result.
                        if (Messages.LoginResult.WrongProtocolVersion.getCode() == error.errorCode) {

                            setConnectionStatus(GpsEventListener.ServiceEvent.LogInFailedProtocolVersion);
                        } else {

                            setConnectionStatus(GpsEventListener.ServiceEvent.LogInFailed);
                        }
                        result = false;

                    } else if (getSessionState() == SessionState.JoinFailed) {

                        setConnectionStatus(GpsEventListener.ServiceEvent.Error);

                        clearDevices();
                        result = false;
                    }
                    break;

                case PAIRINGTYPE:
                    // Any mode other than Create is reported as a join.
                    setConnectionStatus(
                            getPairingType() == Messages.PairingMode.Create ?
                                    GpsEventListener.ServiceEvent.PairingStartedCreate :
                                    GpsEventListener.ServiceEvent.PairingStartedJoin);
                    break;

                case PAIRINGEND:
                    setConnectionStatus(
                            GpsEventListener.ServiceEvent.PairingEnded);
                    break;

                case OK:

                    // These two checks are independent. The pairing states trigger both
                    // onPeersChanged and the waypoint flush, Connected only onPeersChanged, and
                    // LoggedIn only the flush.
                    if (getSessionState() == SessionState.Connected ||
                            getSessionState() == SessionState.PairingWaitingType ||
                            getSessionState() == SessionState.PairingWaitingEnd ||
                            getSessionState() == SessionState.PairingWaitingGroupConfig) {
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                if (ProtocolClient.this.listener != null) {
                                    ProtocolClient.this.listener.onPeersChanged();
                                }
                            }
                        });
                    }
                    if (getSessionState() == SessionState.LoggedIn ||
                            getSessionState() == SessionState.PairingWaitingType ||
                            getSessionState() == SessionState.PairingWaitingEnd ||
                            getSessionState() == SessionState.PairingWaitingGroupConfig) {
                        // Drains the waypoints queued while pairing or logged in.
                        flushPendingUpdates();
                    }
                    break;

                case USERSTATUS:

                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ProtocolClient.this.listener != null) {
                                ProtocolClient.this.listener.onPeersChanged();
                            }
                        }
                    });
                    break;

                case EMERGENCY:
                    // Posted in whatever state the frame ended in, while only the Connected branch
                    // of onMessage puts it in the store.
                    final Messages.Emergency emergency = ((Messages.Emergency) lastMessage);

                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ProtocolClient.this.listener != null) {
                                ProtocolClient.this.listener.onEmergency(emergency);
                            }
                        }
                    });
                    break;

                case GROUPCONFIG:
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ProtocolClient.this.listener != null) {
                                // groupConfig is read when the task runs, so a newer value that
                                // arrives before the UI thread runs this is the one passed.
                                ProtocolClient.this.listener.setFixInterval(groupConfig);
                            }
                        }
                    });

                    break;

                case GEOPOINT:

                    final Messages.GeoPoint geoPoint = ((Messages.GeoPoint) lastMessage);

                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (ProtocolClient.this.listener != null) {
                                ProtocolClient.this.listener.onGeoPoint(geoPoint);
                            }
                        }
                    });

                    break;
            }
        }
        return result;
    }

    /**
     * Throws NullPointerException before any message has arrived, since lastMessage starts as
     * null.
     */
    public Messages.MessageType getCurrentMessageType() {
        return lastMessage.getType();
    }

    @Override
    public long getGroupId() {
        return groupId;
    }

    public Messages.PairingMode getPairingType() {
        return pairingType;
    }

    @Override
    public ArrayList<Messages.GeoPoint> getGeoPoints() {
        // Returns a copy of the list, so callers can iterate it without holding the store's lock.
        return geoPoints.snapshot();
    }

    @Override
    public ArrayList<Messages.Emergency> getEvents() {
        // Returns a copy of the list, as getGeoPoints does.
        return emergencies.snapshot();
    }

    /**
     * Does nothing if the session was never started or there is no client. Otherwise a logout
     * message is sent only after login has completed, with LoggedOut set first, and the client is
     * always closed and devices cleared. Example: logging out during Login closes the connection
     * without sending.
     */
    @Override
    public void logout() {
        Log.d("Ralrovex", "LOGOUT from service!");

        if (getSessionState() != SessionState.Uninitialized && (this.client != null)) {

            if (getSessionState() != SessionState.LoggedOut &&     // make sure not to send anything if disconnected
                    getSessionState() != SessionState.Uninitialized &&
                    getSessionState() != SessionState.Login) {

                setSessionState(SessionState.LoggedOut);
                this.client.sendMessage(new BinaryMessage.LogoutMessage());
            }
            this.client.close();
            clearDevices();
        }
    }

    /**
     * Uses the position stored by the last applyConfig and the current group name.
     */
    @Override
    public void startPairing() {
        startEasyTracker(this.latitude, this.longitude, this.groupName);
    }

    /**
     * Only in PairingWaitingEnd. The state moves to Connected and PairingEnded is reported at
     * once, without waiting for the server's PAIRINGEND.
     */
    @Override
    public void endPairing() {
        if (getSessionState() == SessionState.PairingWaitingEnd) {

            setSessionState(SessionState.Connected);

            this.client.sendMessage(new BinaryMessage.PairingEndMessage());

            setConnectionStatus(GpsEventListener.ServiceEvent.PairingEnded);
        }
    }

    @Override
    public CommsManager duplicate() {
        // Returns this same instance, not a new one.
        return this;
    }

    /**
     * Also empties the geo point and emergency stores and notifies the listener of each removal.
     * This runs on logout and on a join failure.
     */
    @Override
    public void clearDevices() {
        super.clearDevices();

        clearStoredEvents();
    }
}
