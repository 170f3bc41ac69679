/*
 * Builds the map screen in code, starts and binds RalrovexGPSService, and serves both as the
 * MapHost the map widgets call and as the GpsEventListener the service calls. Service callbacks
 * post their work with runOnUiThread before touching views, and map layer data goes to the map's
 * GL thread through mapView.queueEvent. centerX, centerY, centerZ and rotation mirror the map view
 * through applyMapState and feed saveState, the feedback position and every animateLocation call.
 * gpsService is null until the binding completes and after it drops, and most methods check it.
 * Drawing, tracking and group creation are kept as flags that the toggles and the event handlers
 * switch.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrovex.protocol.CommsManager;
import com.ralrovex.protocol.Messages;

import java.io.InputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

/**
 * The map screen: a MapView under a MapControlsView, joined to the GPS service, the saved places
 * and the options menu of the app's jobs.
 */
public class RalrovexActivity extends Activity implements MapHost, GpsEventListener {

    /**
     * Opened in onCreate and closed in onDestroy; map widgets reach it through getMapStore.
     */
    PoiDatabase store;
    MapView mapView;
    MapControlsView controls;
    /**
     * Made visible only while tracking is on, so it lies over the map and takes its touches.
     */
    BigButtonView keyLock;
    ProgressBar busy;
    FrameLayout screen;
    /**
     * Null between creation and onServiceConnected, and again after onServiceDisconnected.
     */
    RalrovexGPSService gpsService;
    AreaDownloadReceiver areaReceiver;
    /**
     * showSettings uses its current dialog to keep at most one GPS alert on screen.
     */
    DialogQueue dialogs = new DialogQueue();

    // The map's grid centre, zoom and rotation as the map view last reported them.
    double centerX, centerY, centerZ;
    /**
     * Kept from applyMapState and passed unchanged to each animateLocation call, so moving the map
     * does not reset its rotation.
     */
    float rotation;

    /**
     * tracking means follow the own position; mapUpdates false pauses that following without
     * leaving tracking.
     */
    boolean tracking = false;
    boolean mapUpdates = true;
    /**
     * While drawing is on, every new position is appended to drawnRoute and its length, in grid
     * metres, is added to drawnLength.
     */
    boolean drawing = false;
    /**
     * Set when a new group is asked for; the next LoggedIn event consumes it to start pairing.
     */
    boolean creatingGroup = false;
    ArrayList<PoiDatabase.PoiPoint> drawnRoute = new ArrayList<PoiDatabase.PoiPoint>();
    double drawnLength = 0;

    private final ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The callback is attached first so events start flowing; the GPS button is enabled
            // only now, because its actions need the service.
            gpsService = ((RalrovexGPSService.LocalBinder) binder).getService();
            gpsService.attachCallback(RalrovexActivity.this);
            controls.enableGpsButton();
            // updateGpsState dereferences gpsService, which has just been set.
            updateGpsState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the null checks elsewhere then fall back to defaults.
            gpsService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new PoiDatabase(this);
        // Each value falls back to 0 when nothing has been saved, or after clearState.
        SharedPreferences state = getSharedPreferences("map_state", MODE_PRIVATE);
        centerX = state.getFloat("centerX", 0);
        centerY = state.getFloat("centerY", 0);
        centerZ = state.getFloat("centerZ", 0);

        screen = new FrameLayout(this);
        mapView = new MapView(this, false);
        controls = new MapControlsView(this);
        keyLock = new BigButtonView(this);
        keyLock.setVisibility(View.GONE);
        // Views are added in stacking order: the map at the bottom, the key lock over it, the
        // controls on top, and the busy spinner centred above all.
        screen.addView(mapView);
        screen.addView(keyLock);
        screen.addView(controls);
        busy = new ProgressBar(this);
        busy.setVisibility(View.GONE);
        screen.addView(busy, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(screen);

        Intent service = new Intent(this, RalrovexGPSService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy,
        // until it is stopped some other way.
        startService(service);
        bindService(service, gpsConnection, Context.BIND_AUTO_CREATE);

        // Any finished area download makes the map reload its full list of files.
        areaReceiver = new AreaDownloadReceiver(this) {
            @Override
            public void onAreaDownloaded(int id) {
                reloadMaps();
            }
        };
        areaReceiver.register();

        if (UpdateChecker.isCheckDue(this, 7))
            new UpdateChecker(this).execute();
        // The launch intent is handled here; intents reaching an existing instance come through
        // onNewIntent.
        importGpx(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        importGpx(intent);
    }

    /**
     * A .gpx file opened with the app is read into the saved places.
     */
    void importGpx(Intent intent) {
        Uri uri = intent.getData();
        // Only a VIEW intent that carries data is taken as a file to import; anything else is
        // ignored.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null)
            return;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            boolean ok = new GpxParser(this).parse(in, uri.getLastPathSegment());
            in.close();
            // A false result from the parser and a thrown exception both end in the same toast; an
            // exception is also logged.
            if (!ok)
                Toast.makeText(this, R.string.gpx_import_error, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.d("RalrovexActivity", "GPX import: " + e);
            Toast.makeText(this, R.string.gpx_import_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the map view the files of every downloaded map area.
     */
    void reloadMaps() {
        // Each inner list holds the entries of one map area; the lists of all map kinds are merged
        // before their files are looked up.
        ArrayList<ArrayList<MapDownloads.MapEntry>> areas = new ArrayList<ArrayList<MapDownloads.MapEntry>>(MapDownloads.getCombinedMaps(true));
        areas.addAll(MapDownloads.getPropertyMapsA());
        areas.addAll(MapDownloads.getPropertyMapsB());
        areas.addAll(MapDownloads.getSeaMaps());
        ArrayList<String> files = new ArrayList<String>();
        for (ArrayList<MapDownloads.MapEntry> versions : areas) {
            for (MapDownloads.MapEntry entry : versions) {
                MapDownloads.StorageLocation found = MapDownloads.findMapFile(entry, this);
                // Entries whose file was not found (null path) are skipped, and a path that
                // several entries share is listed only once.
                if (found.path != null && !files.contains(found.path))
                    files.add(found.path);
            }
        }
        // The map view always receives the complete current list, not just the changes.
        mapView.loadTextures(files);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Reloading on each resume picks up files that changed while another screen, such as
        // DownloadActivity, was in front.
        reloadMaps();
    }

    @Override
    protected void onPause() {
        // The map view pauses before the activity does, mirroring onResume, where it resumes
        // after.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners are undone first: the receiver is unregistered, and the service callback is
        // detached before unbinding so the service does not call into a destroyed activity.
        areaReceiver.unregister();
        if (gpsService != null)
            gpsService.detachCallback();
        unbindService(gpsConnection);
        controls.release();
        keyLock.release();
        mapView.release();
        // The store is closed only after the views have been released.
        store.close();
        super.onDestroy();
    }

    /**
     * Lifecycle start, and the map view's call from its GL thread when an animation has ended,
     * which needs nothing here.
     */
    @Override
    public void onStart() {
        // Only the call on the main thread is the lifecycle one and reaches super; the GL thread's
        // call returns without doing anything.
        if (Looper.myLooper() == Looper.getMainLooper())
            super.onStart();
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so item visibility follows the current group and
        // emergency state. Without a service, both flags are false.
        boolean inGroup = gpsService != null && gpsService.getConnection().isActive();
        boolean emergency = gpsService != null && gpsService.getTrackEvent() != null;
        menu.findItem(R.id.menuNewGroup).setVisible(!inGroup);
        menu.findItem(R.id.menuJoinGroup).setVisible(!inGroup);
        menu.findItem(R.id.menuLeaveGroup).setVisible(inGroup);
        menu.findItem(R.id.menuSendEmergency).setVisible(!emergency);
        menu.findItem(R.id.menuEndEmergency).setVisible(emergency);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each download item opens DownloadActivity with a "maps" kind; unknown items go to super,
        // and every handled item returns true.
        if (id == ResourceIds.id.menuDownloadMap)
            openDownloads(null);
        else if (id == ResourceIds.id.menuDownloadPropertyMap)
            openDownloads("property");
        else if (id == ResourceIds.id.menuDownloadFieldMap)
            openDownloads("field");
        else if (id == ResourceIds.id.menuDownloadSeaMap)
            openDownloads("sea");
        else if (id == ResourceIds.id.menuDownloadTerrainMap)
            openDownloads("terrain");
        else if (id == ResourceIds.id.menuDownloadRoadGraph)
            openDownloads("roadgraph");
        else if (id == R.id.menuNewGroup)
            showGroupDialog(false);
        else if (id == R.id.menuJoinGroup)
            showGroupDialog(true);
        else if (id == R.id.menuLeaveGroup)
            gpsService.disconnect();
        else if (id == R.id.menuSendEmergency)
            gpsService.sendLocation(new GeoUtils.LatLon(getLatitude(), getLongitude()), Messages.HelpType.Assistance);
        else if (id == R.id.menuEndEmergency)
            gpsService.refreshTrackEvent();
        else if (id == R.id.menuFeedback)
            showFeedbackForm();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * A null kind sends no extra at all.
     */
    void openDownloads(String maps) {
        Intent intent = new Intent(this, DownloadActivity.class);
        if (maps != null)
            intent.putExtra("maps", maps);
        startActivity(intent);
    }

    /**
     * Asks for the nickname and role, and for the group number when joining an existing group.
     */
    void showGroupDialog(final boolean join) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText nickname = new EditText(this);
        nickname.setHint(ResourceIds.string.nickname_title);
        // Prefilled with the nickname the service last saved.
        nickname.setText(GeoUtils.getNickname(this));
        form.addView(nickname);
        final Spinner role = new Spinner(this);
        role.setAdapter(ArrayAdapter.createFromResource(this, R.array.roles, android.R.layout.simple_spinner_dropdown_item));
        form.addView(role);
        final EditText group = new EditText(this);
        group.setHint(R.string.group_number);
        group.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The group number field is only added to the form when joining.
        if (join)
            form.addView(group);
        new AlertDialog.Builder(this)
                .setTitle(join ? ResourceIds.string.joingroup : ResourceIds.string.scangroup)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 stands for a new group, the value used when not joining.
                        long groupId = -1;
                        if (join) {
                            try {
                                groupId = Long.parseLong(group.getText().toString());
                            } catch (NumberFormatException e) {
                                // An empty or non-numeric group number ends the click silently;
                                // the dialog still closes and nothing changes.
                                return;
                            }
                        }
                        String nick = nickname.getText().toString();
                        // The spinner position, in the order of R.array.roles, becomes the role as
                        // a short.
                        short roleIndex = (short) role.getSelectedItemPosition();
                        // The flag must be set before joinSession so that the LoggedIn event that
                        // follows starts pairing.
                        creatingGroup = !join;
                        // The session is set on the service before joinSession is called.
                        gpsService.setSession(new RalrovexGPSService.SessionState(groupId, nick, roleIndex, true));
                        gpsService.joinSession(nick, roleIndex);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The map feedback form; sending stores and uploads the feedback at the map's position.
     */
    void showFeedbackForm() {
        final View form = getLayoutInflater().inflate(ResourceIds.layout.mmlfeedback, null);
        new AlertDialog.Builder(this)
                .setTitle(ResourceIds.string.mml_map_feedback_title)
                .setView(form)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GeoUtils.Feedback feedback = new GeoUtils.Feedback();
                        String other = text(form, ResourceIds.id.mmlfeedback_other_target_edit);
                        // A typed target name takes precedence over the spinner's choice.
                        feedback.mapName = other.isEmpty() ? ((Spinner) form.findViewById(ResourceIds.id.mmlfeedback_target_spinner)).getSelectedItem().toString() : other;
                        feedback.reason = ((Spinner) form.findViewById(ResourceIds.id.mmlfeedback_reason_spinner)).getSelectedItem().toString();
                        feedback.description = text(form, ResourceIds.id.mmlfeedback_desc_edit);
                        feedback.name = text(form, ResourceIds.id.mmlfeedback_name_edit);
                        feedback.email = text(form, ResourceIds.id.mmlfeedback_email_edit);
                        feedback.phone = text(form, ResourceIds.id.mmlfeedback_phone_edit);
                        // Contact is requested when any of the three fields is filled: with only a
                        // phone number the joined text is non-empty, so the flag is true.
                        feedback.contactRequested = !(feedback.name + feedback.email + feedback.phone).isEmpty();
                        // The feedback position is the map centre converted from the grid, not the
                        // own position.
                        feedback.location = GeoUtils.toLatLon(centerX, centerY);
                        gpsService.submitFeedback(feedback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static String text(View form, int id) {
        // Trimming makes whitespace-only input count as empty, which the target and contact checks
        // rely on.
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }

    // GpsEventListener

    @Override
    public double getSpeed() {
        // 0 when there is no service or no position yet.
        TrackPoint last = lastFix();
        return last != null ? last.speed : 0;
    }

    @Override
    public void setFixInterval(int fixInterval) {
    }

    /**
     * Called when the group's members change: their positions go to the map.
     */
    @Override
    public void onPeersChanged() {
        // Peer i fills slots 2i and 2i+1 with its grid easting and northing.
        final ArrayList<CommsManager.Peer> peers = gpsService.getConnection().getDeviceList();
        final float[] points = new float[peers.size() * 2];
        for (int i = 0; i < peers.size(); ++i) {
            if (peers.get(i).location == null)
                continue;
            GeoUtils.GeoPoint p = toGeoPoint(peers.get(i).location.getLatitude(), peers.get(i).location.getLongitude());
            points[2 * i] = (float) p.x;
            points[2 * i + 1] = (float) p.y;
        }
        setWaypoints(points);
    }

    @Override
    public void setWaypoints(final float[] waypoints) {
        // The layer data is passed on the map's GL thread; requestRender then asks for a frame so
        // it shows.
        mapView.queueEvent(new Runnable() {
            public void run() {
                // The point count is half the array length, one x,y pair per point.
                NativeBridge.setLayerData(NativeBridge.NAV_LAYER, waypoints.length / 2, waypoints, true);
            }
        });
        mapView.requestRender();
    }

    @Override
    public void onEmergency(final Messages.Emergency message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An End pairing state clears the emergency banner; any other state shows the
                // message.
                if (message.pairingState == Messages.PairingState.End)
                    controls.setEmergencyText(null);
                else
                    controls.setEmergencyText(getString(R.string.emergency_location) + ": " + message.message);
            }
        });
    }

    @Override
    public void onGeoPoint(final Messages.GeoPoint geoPoint) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Removal messages are ignored; any other operation centres the map on the point
                // with its name.
                if (geoPoint.operation == Messages.GeoPointOperation.Remove)
                    return;
                GeoUtils.GeoPoint p = toGeoPoint(geoPoint.location.getLatitude(), geoPoint.location.getLongitude());
                // Record type 0 and a non-synchronous call give a 1-second animation.
                addRecord(0, p.x, p.y, geoPoint.name, false);
            }
        });
    }

    @Override
    public void onGpsEvent(final GpsEvent e) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The posted runnable may run after the service has disconnected, so it checks
                // again first.
                if (gpsService == null)
                    return;
                switch (e) {
                    case EGPSLocationChanged:
                        TrackPoint fix = lastFix();
                        if (fix == null)
                            break;
                        // While drawing, every new position extends the route.
                        if (drawing)
                            addPoint(fix.position.latitude, fix.position.longitude, fix.altitude, fix.location.getAccuracy());
                        // Following requires both tracking and mapUpdates.
                        if (tracking && mapUpdates)
                            followFix(fix);
                        break;
                    case EGPSLocationFixStatusChanged:
                        updateGpsState();
                        break;
                    case EGPSShowSettingsAlert:
                        showSettings();
                        break;
                    case EGPSTrackUpdated:
                        controls.showDistance(gpsService.getTrackDistance());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onServiceEvent(final ServiceEvent e) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (e) {
                    case LoggedIn:
                        // A new group is asked for once logged in.
                        if (creatingGroup && gpsService != null) {
                            creatingGroup = false;
                            gpsService.getConnection().startPairing();
                        }
                        controls.setNetState(LinkState.Connected);
                        break;
                    case PairingEnded:
                        // The group number shown is the session's userId.
                        Toast.makeText(RalrovexActivity.this, getString(R.string.group_number) + ": " + gpsService.getSession().userId, Toast.LENGTH_LONG).show();
                        controls.setNetState(LinkState.Connected);
                        break;
                    case Online:
                        controls.setNetState(LinkState.Connected);
                        break;
                    case LoggedOut:
                        // A deliberate logout shows Inactive, unlike the failures, which show
                        // Disconnected.
                        controls.setNetState(LinkState.Inactive);
                        break;
                    // A protocol version mismatch gets its own message; all other failures below
                    // only mark the link Disconnected.
                    case LogInFailedProtocolVersion:
                        Toast.makeText(RalrovexActivity.this, ResourceIds.string.protocol_version_error, Toast.LENGTH_LONG).show();
                        controls.setNetState(LinkState.Disconnected);
                        break;
                    case ConnectFailed:
                    case Error:
                    case ProtocolError:
                    case LogInFailed:
                    case Offline:
                        controls.setNetState(LinkState.Disconnected);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    TrackPoint lastFix() {
        // Null when there is no service or no position yet.
        return gpsService != null ? gpsService.getLastLocation() : null;
    }

    void followFix(TrackPoint fix) {
        // The centre is updated at once, so saveState and the feedback form use the new position
        // even while the animation is still running.
        GeoUtils.GeoPoint p = toGeoPoint(fix.position.latitude, fix.position.longitude);
        centerX = p.x;
        centerY = p.y;
        // A 500 ms move that keeps the current zoom and rotation.
        mapView.animateLocation(500, centerZ, rotation, p.x, p.y, 1.0f);
        controls.showLockedPoint(fix.location.getBearing(), fix.speed);
    }

    void updateGpsState() {
        // Requires gpsService to be non-null; both callers run only once the service is bound.
        controls.setGPSButtonState(getGpsState());
        switch (gpsService.getFixStatus()) {
            case GPSFix:
                controls.setGPSFixState(FixState.Fix);
                break;
            case NoFix:
            // A network position counts as still waiting; only a GPSFix status shows as Fix.
            case NetworkFix:
                controls.setGPSFixState(FixState.WaitingForFix);
                break;
            default:
                controls.setGPSFixState(FixState.NoFix);
                break;
        }
    }

    // MapHost

    @Override
    public GpsState getGpsState() {
        // The GPS switch is checked before the fix status, so a disabled GPS always reads NoGPS.
        if (gpsService == null || !gpsService.checkGpsEnabled())
            return GpsState.NoGPS;
        return gpsService.getFixStatus() == FixQuality.Undefined ? GpsState.Inactive : GpsState.Tracking;
    }

    @Override
    public double getAccuracy() {
        TrackPoint last = lastFix();
        // 1.0 when there is no position or it carries no accuracy.
        return last != null && last.location.hasAccuracy() ? last.location.getAccuracy() : 1.0;
    }

    @Override
    public double getBearing() {
        TrackPoint last = lastFix();
        return last != null ? last.location.getBearing() : 0;
    }

    /**
     * Draw button: starts drawing a route from the own positions, or ends it and saves it.
     */
    @Override
    public void toggleDrawing() {
        drawing = !drawing;
        controls.setStateDrawing(drawing);
        if (drawing) {
            // A new list is made instead of clearing the old one, so the list already handed to
            // saveRoute is never changed afterwards.
            drawnRoute = new ArrayList<PoiDatabase.PoiPoint>();
            drawnLength = 0;
        } else if (!drawnRoute.isEmpty()) {
            // An empty route is not saved; the name is the route label followed by formatDate of
            // the current time.
            store.saveRoute(getString(ResourceIds.string.route) + " " + GeoUtils.formatDate(new Date()), new Date(), drawnRoute);
        }
    }

    /**
     * Record button: starts recording a track, or ends it and saves it.
     */
    @Override
    public void toggleRecording() {
        // Requires a bound service; the service's own recording flag decides between starting and
        // stopping.
        if (!gpsService.isRecording()) {
            gpsService.startRecording();
            controls.setStateRecording(true);
        } else {
            AbstractList<TrackPoint> track = gpsService.stopRecording();
            controls.setStateRecording(false);
            // An empty track is dropped instead of saved.
            if (!track.isEmpty())
                store.saveTrack(getString(ResourceIds.string.track) + " " + GeoUtils.formatDate(new Date()), track);
        }
    }

    @Override
    public void onSavedPlacesPressed() {
        Log.d("RalrovexActivity", "saved places");
    }

    @Override
    public void onSearchPressed() {
        Log.d("RalrovexActivity", "search");
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public PoiDatabase getMapStore() {
        return store;
    }

    @Override
    public RalrovexGPSService getGpsService() {
        return gpsService;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public double getLatitude() {
        TrackPoint last = lastFix();
        // Without a position, the map centre converted from the grid is used; getLongitude does
        // the same.
        return last != null ? last.position.latitude : GeoUtils.toLatLon(centerX, centerY).latitude;
    }

    @Override
    public double getLongitude() {
        TrackPoint last = lastFix();
        return last != null ? last.position.longitude : GeoUtils.toLatLon(centerX, centerY).longitude;
    }

    @Override
    public double getAltitude() {
        TrackPoint last = lastFix();
        return last != null ? last.altitude : 0;
    }

    /**
     * Asks the user to switch the GPS on in the system settings, one alert on screen at a time.
     * The GPS is read from the system, since the service's check asks for this alert again.
     */
    @Override
    public void showSettings() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Nothing is shown while another alert is up or when the GPS provider is already
                // on.
                if (dialogs.current != null || ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
                    return;
                dialogs.showOrQueue(new AlertDialog.Builder(RalrovexActivity.this)
                        .setTitle(ResourceIds.string.gps_settings_title)
                        .setMessage(ResourceIds.string.gps_settings_body)
                        .setPositiveButton(ResourceIds.string.gps_settings_settings_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings screen.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create());
            }
        });
    }

    @Override
    public void openMenu() {
        openOptionsMenu();
    }

    @Override
    public boolean isOnline() {
        return gpsService != null && gpsService.getConnection().isReady();
    }

    @Override
    public void addPoint(double lat, double lon, double alt, float accuracy) {
        PoiDatabase.PoiPoint point = new PoiDatabase.PoiPoint();
        point.latitude = lat;
        point.longitude = lon;
        point.altitude = (float) alt;
        // The first point adds no length. A point 3 m east and 4 m north of the previous one adds
        // 5 m.
        if (!drawnRoute.isEmpty()) {
            PoiDatabase.PoiPoint last = drawnRoute.get(drawnRoute.size() - 1);
            GeoUtils.GeoPoint a = toGeoPoint(last.latitude, last.longitude), b = toGeoPoint(lat, lon);
            drawnLength += GeoUtils.distance(a.x, a.y, b.x, b.y);
        }
        drawnRoute.add(point);
        // The controls show the running total, not the last step.
        controls.showDistance(drawnLength);
    }

    /**
     * Sends a named point to the group, while in one.
     */
    @Override
    public void addNamedPoint(double lat, double lon, String name) {
        // When not online, the point is dropped without notice.
        if (isOnline())
            gpsService.getConnection().sendPosition(name, lat, lon);
    }

    /**
     * Shows a place, given in grid coordinates, in the middle of the map with its name.
     */
    @Override
    public void addRecord(int recordType, double x, double y, String name, boolean sync) {
        // The centre is set before the animation starts, as in followFix.
        centerX = x;
        centerY = y;
        NativeBridge.setNamedText(recordType, name);
        // A synchronous call jumps at once (0 ms); otherwise the map moves over one second,
        // keeping zoom and rotation.
        mapView.animateLocation(sync ? 0 : 1000, centerZ, rotation, x, y, 1.0f);
    }

    /**
     * Shows a saved route or track on the map, centred on its first point.
     */
    @Override
    public void addTrackPoint(String name, long id, double x, double y) {
        // The points are loaded from the store by the route's or track's id and converted to grid
        // floats.
        ArrayList<PoiDatabase.PoiPoint> points = store.getPoints(id);
        final float[] line = new float[points.size() * 2];
        for (int i = 0; i < points.size(); ++i) {
            GeoUtils.GeoPoint p = toGeoPoint(points.get(i).latitude, points.get(i).longitude);
            line[2 * i] = (float) p.x;
            line[2 * i + 1] = (float) p.y;
        }
        mapView.queueEvent(new Runnable() {
            public void run() {
                // The route layer's data is replaced on the GL thread.
                NativeBridge.setLayerData(NativeBridge.ROUTE_LAYER, line.length / 2, line, true);
            }
        });
        // The map is centred on the caller's x, y with record type 1.
        addRecord(1, x, y, name, false);
    }

    @Override
    public void clearTrace() {
        mapView.setTrackLayer(false);
    }

    @Override
    public Messages.ClientType getClientType() {
        return Messages.ClientType.EasyTracker;
    }

    @Override
    public boolean isTracking() {
        return tracking;
    }

    /**
     * Lock button: stops following the own position.
     */
    @Override
    public void pauseTracking() {
        // Ending tracking also hides the locked-point marker and removes the key lock.
        tracking = false;
        controls.setStateLock(false);
        controls.hideLockedPoint();
        keyLock.setVisibility(View.GONE);
    }

    /**
     * Lock button: follows the own position; the map is locked against touches meanwhile.
     */
    @Override
    public void resumeTracking() {
        // Tracking shows the key lock and follows the last known position at once, instead of
        // waiting for the next update.
        tracking = true;
        controls.setStateLock(true);
        keyLock.setVisibility(View.VISIBLE);
        TrackPoint fix = lastFix();
        if (fix != null)
            followFix(fix);
    }

    @Override
    public boolean isFixed() {
        // Only a GPSFix status counts as fixed; a network position does not.
        return gpsService != null && gpsService.getFixStatus() == FixQuality.GPSFix;
    }

    /**
     * The map surface was made again: the own position goes back on it.
     */
    @Override
    public void refreshFix() {
        TrackPoint fix = lastFix();
        if (fix != null) {
            GeoUtils.GeoPoint p = toGeoPoint(fix.position.latitude, fix.position.longitude);
            // The accuracy is passed as a one-element array.
            NativeBridge.setPath(p.x, p.y, fix.location.getBearing(), new float[] { fix.location.getAccuracy() });
        }
    }

    @Override
    public void showFeedback() {
        Toast.makeText(this, ResourceIds.string.keylock_is_on_warning, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideFeedback() {
        // Hiding the feedback ends tracking, which also takes the key lock away.
        pauseTracking();
    }

    @Override
    public void saveState() {
        // Values are stored as floats. A northing near 6.7 million metres lies between 2^22 and
        // 2^23, where floats are spaced 0.5 apart, so the restored centre may move by up to 0.25
        // m.
        getSharedPreferences("map_state", MODE_PRIVATE).edit().putFloat("centerX", (float) centerX)
                .putFloat("centerY", (float) centerY).putFloat("centerZ", (float) centerZ).apply();
    }

    @Override
    public void clearState() {
        // After clearing, the next onCreate starts from 0, 0, 0.
        getSharedPreferences("map_state", MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public boolean hasSession() {
        // A userId above 0 counts as having a group session.
        return gpsService != null && gpsService.getSession().userId > 0;
    }

    /**
     * Switched off while a search dialog is open, so the map stays where the user looks.
     */
    @Override
    public void setRecording(boolean recording) {
        // Only mapUpdates changes, which pauses or resumes following the own position.
        mapUpdates = recording;
    }

    @Override
    public GeoUtils.GeoPoint toGeoPoint(double latitude, double longitude) {
        return GeoUtils.toGeoPoint(latitude, longitude);
    }

    @Override
    public void applyMapState(double centerX, double centerY, double centerZ, float rotation) {
        // The values are only stored, not applied; the map view reports them and already shows
        // them.
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.rotation = rotation;
    }

    @Override
    public void showBusy() {
        // The centred spinner added in onCreate; hideBusy removes it from the layout again.
        busy.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBusy() {
        busy.setVisibility(View.GONE);
    }
}
