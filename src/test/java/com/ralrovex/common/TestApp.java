/*
 * Sets up the Robolectric device and launches the map screen the way a test needs it.
 * prepareDevice must run before the activity is built. It grants permissions, sets the location
 * providers and battery state, and registers real service binders for the app's bindService calls.
 * launch builds the activity through its start lifecycle and then drains the main looper. fix and
 * idle drive location fixes and queued main-thread work afterwards.
 */
package com.ralrovex.common;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the real services are created and handed to the app's
 * bindService calls, the device has its GPS on and location permissions granted, and the map
 * screen is launched from its intent.
 */
public final class TestApp {

    private TestApp() {
    }

    /** The map screen, launched from the launcher intent. */
    public static ActivityController<RalrovexActivity> launch() {
        // Any action works, because the component set in the three-argument launch always routes
        // the intent to RalrovexActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(intent);
    }

    /** The map screen, launched with the given intent (e.g. VIEW of a .gpx file). */
    public static ActivityController<RalrovexActivity> launch(Intent intent) {
        return launch(intent, true);
    }

    /** The map screen, launched with the given intent on a device whose GPS is switched on or off. */
    public static ActivityController<RalrovexActivity> launch(Intent intent, boolean gpsOn) {
        prepareDevice(gpsOn);
        // This changes the caller's intent object as well. A VIEW intent for a file still opens
        // this activity and no other.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), RalrovexActivity.class));
        // setup carries the activity through creation to resumed and visible. The idle that
        // follows runs what those steps posted, such as the service connections.
        ActivityController<RalrovexActivity> controller = Robolectric.buildActivity(RalrovexActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Services bound by the app get real instances; GPS as given, on battery; permissions granted. */
    public static void prepareDevice(boolean gpsOn) {
        // Servers a test has not started are looked for on this machine, where none answers.
        for (String setting : new String[] { "ralrovex.download.url", "ralrovex.feedback.url", "ralrovex.update.url" }) {
            // Only unset properties get the default, so a URL a test set earlier, for example to a
            // stub server's port, is kept.
            if (System.getProperty(setting) == null)
                System.setProperty(setting, "http://127.0.0.1:9/");
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // SEND_SMS is granted along with location, so emergency texts can go out without a
        // permission prompt.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.SEND_SMS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With gpsOn false only the GPS provider is disabled. The network provider is enabled in
        // every case.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A device always holds the battery state as a sticky broadcast: on battery here.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The old instance is cleared before the new GPS service is built, not after it.
        newProcess();
        // The service is created here, and its binder from onBind is what every bindService for
        // its intent receives. The app therefore talks to this one instance, which tests reach
        // through getGpsService.
        RalrovexGPSService gps = Robolectric.buildService(RalrovexGPSService.class).create().get();
        bind(shadowApp, app, RalrovexGPSService.class, gps.onBind(null));
        RalrovexDownloadService downloads = Robolectric.buildService(RalrovexDownloadService.class).create().get();
        bind(shadowApp, app, RalrovexDownloadService.class, downloads.onBind(null));
    }

    /** Each launch is a new process: the service instance of an earlier test is gone. */
    private static void newProcess() {
        try {
            // A missing or renamed field fails the launch at once with IllegalStateException, not
            // later with a stale service.
            Field instance = RalrovexGPSService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(ShadowApplication shadowApp, Context app, Class<?> service, android.os.IBinder binder) {
        // Robolectric hands this binder and component to the app's ServiceConnection whenever
        // bindService is called with an intent for this service class.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** A GPS fix on the device, a second after the previous one, as the service asks. */
    public static void fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(20);
        location.setAccuracy(5);
        location.setSpeed(2);
        location.setBearing(90);
        location.setTime(time);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The clock must move before elapsedRealtimeNanos is read, or the fix would carry the
        // previous fix's elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        TestApp.idle();
    }

    /** Runs what the app posted to its main thread. */
    public static void idle() {
        // This runs only tasks that are due now. Delayed work waits until a test advances the
        // clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
