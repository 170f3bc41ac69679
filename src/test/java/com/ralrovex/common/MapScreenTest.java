/*
 * Exercises the map screen through its controls bar and map view. Each test launches the app,
 * presses buttons found by numeric ids inside the controls, and feeds positions through
 * TestApp.fix. It then checks the map centre, the GPS mode shown and what the map store saved. The
 * renderer's callbacks are called by hand with null GL arguments. EightBitRedEgl lets the fallback
 * config chooser run without a device EGL library.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen's jobs, run as a user runs them: from the app's start, through its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    static View button(RalrovexActivity activity, int id) {
        // Buttons are looked up by plain numeric ids inside the controls view, not in the whole
        // activity.
        return activity.controls.findViewById(id);
    }

    /** The record button comes right after the draw button. */
    static View recordButton(RalrovexActivity activity) {
        // The record button is found by its position in the controls' child list, so reordering
        // the controls would break this lookup.
        return activity.controls.getChildAt(activity.controls.indexOfChild(button(activity, 3)) + 1);
    }

    @Test
    public void searchFindsAStreetThroughTheEngineAndShowsTheAddressOnTheMap() {
        RalrovexActivity activity = TestApp.launch().get();
        // Button 1 opens the search dialog; the idle lets it show before it is fetched.
        button(activity, 1).performClick();
        TestApp.idle();
        SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
        EditText box = dialog.findViewById(ResourceIds.id.searchText);
        ListView list = dialog.findViewById(ResourceIds.id.list);

        // The list is read right after the text is set: two results, with the street at position
        // 1.
        box.setText("mann");
        assertEquals(2, list.getAdapter().getCount());
        SearchResultItem street = (SearchResultItem) list.getAdapter().getItem(1);
        assertEquals("Mannerheimintie", street.label);
        assertEquals("HELSINKI", street.area);

        // Tapping the bare street expands its house numbers.
        list.performItemClick(null, 1, 1);
        assertEquals(101, list.getAdapter().getCount());

        // With a house number there is one result, and tapping it moves the map centre to that
        // grid point, within half a metre.
        box.setText("mannerheimintie 13");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(385640, activity.centerX, 0.5);
        assertEquals(6672250, activity.centerY, 0.5);
    }

    @Test
    public void theMapRendererDrawsThroughTheEngine() {
        RalrovexActivity activity = TestApp.launch().get();
        MapView.MapRenderer renderer = activity.mapView.renderer;
        // The callbacks run in the order a GL thread calls them: created, sized to 480 by 800,
        // then one frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        assertTrue(activity.mapView.isViewReady());
    }

    @Test
    public void aCompassTurnStopsZoomAndScaleAtTheirTargets() throws Exception {
        RalrovexActivity activity = TestApp.launch().get();
        MapView view = activity.mapView;
        // A quarter turn at 90 degrees a second lasts a second: longer than 50 ms, and than none.
        for (long duration : new long[] { 50, 0 }) {
            // The scale is read before each run so the test can show the turn leaves it unchanged.
            float scale = view.ownState.scale;
            view.animateCompass(duration, 90, 2.0, 90, 385640, 6672250);
            Thread.sleep(100);
            // After sleeping 100 ms, both the 50 ms and the 0 ms durations are over, so a single
            // update must land zoom on 2.0.
            view.updateAnimation();
            assertEquals(2.0, activity.centerZ, 1e-9);
            assertEquals(scale, view.ownState.scale, 0);
            view.beginAnimation(false);
        }
    }

    /**
     * A device's EGL offering one config, whose red channel has 8 bits. Written out because
     * EGL10's statics (and so a Proxy of it) can't load without the device's EGL library.
     */
    static class EightBitRedEgl implements EGL10 {
        /**
         * The single config handed out; the test compares it by identity.
         */
        final EGLConfig config = new EGLConfig() {
        };
        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] configs, int size, int[] count) {
            // A call with null configs only asks for the count; either way one config is reported.
            if (configs != null)
                configs[0] = config;
            count[0] = 1;
            return true;
        }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
            // Every attribute queried reads 8, whichever attribute is asked for.
            value[0] = 8;
            return true;
        }
        /**
         * The remaining EGL10 methods do nothing and return false, null or 0.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] count) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int which) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object b) { return false; }
    }

    @Test
    public void theFallbackConfigChooserTakesAConfigOnADeviceWithOnly8BitRed() {
        EightBitRedEgl egl = new EightBitRedEgl();
        // The chooser must return the very config that was offered.
        assertSame(egl.config, new MapView.FallbackConfigChooser().chooseConfig(egl, null));
    }

    @Test
    public void aFinishedAreaDownloadReloadsTheMaps() throws Exception {
        RalrovexActivity activity = TestApp.launch().get();
        // The renderer is created and sized before the download is announced.
        activity.mapView.renderer.onSurfaceCreated(null, null);
        activity.mapView.renderer.onSurfaceChanged(null, 480, 800);
        // The first entry of the first property-map group; an empty file is created under its file
        // name in internal storage.
        MapDownloads.MapEntry area = MapDownloads.getPropertyMapsB().get(0).get(0);
        File map = new File(StorageUtil.getInternalStoragePath(activity), MapDownloads.getFileName(area));
        new FileOutputStream(map).close();

        // Broadcasting the area id announces that its download has finished.
        AreaDownloadReceiver.broadcastAreaId(activity, area.areaId);
        TestApp.idle();
        // The map view hands the files to the engine on its GL thread.
        long end = System.currentTimeMillis() + 10000;
        // Polls in 10 ms steps for up to 10 s until the engine accepts the file's path.
        while (!NativeBridge.isValidKey(map.getAbsolutePath()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(NativeBridge.isValidKey(map.getAbsolutePath()));
    }

    @Test
    public void lockFollowsTheGpsFixes() {
        RalrovexActivity activity = TestApp.launch().get();
        // Button 11 turns tracking on; the second press below turns it off.
        button(activity, 11).performClick();
        assertTrue(activity.isTracking());
        TestApp.fix(60.17, 24.94, System.currentTimeMillis());
        // One position is enough to reach GPSFix and put the button into Tracking mode.
        assertEquals(GpsEventListener.FixQuality.GPSFix, activity.getGpsService().getFixStatus());
        assertEquals(MapHost.GpsState.Tracking, activity.controls.gpsMode);
        // The fix's 2 m/s and bearing 90 on the scale bar, which follows the record button.
        ScaleBarView bar = (ScaleBarView) activity.controls.getChildAt(activity.controls.indexOfChild(recordButton(activity)) + 1);
        // 2 m/s times 3.6 is 7.2 km/h, and the heading is padded to three digits as 090.
        assertEquals("7.2 km/h 090°", bar.speedText + " " + bar.headingText);
        GeoUtils.GeoPoint own = GeoUtils.toGeoPoint(60.17, 24.94);
        // While tracking, the map centre is the position's own grid point.
        assertEquals(own.x, activity.centerX, 0.01);
        assertEquals(own.y, activity.centerY, 0.01);

        button(activity, 11).performClick();
        // With tracking off, a position 0.01 degrees further north leaves the centre where it was.
        TestApp.fix(60.18, 24.94, System.currentTimeMillis() + 1000);
        assertEquals(own.y, activity.centerY, 0.01);
    }

    /** The GPS settings alerts now on screen. */
    static List<Dialog> settingsAlerts(RalrovexActivity activity) {
        // Only dialogs still showing whose title is the GPS settings title are counted.
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activity.getString(ResourceIds.string.gps_settings_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
                shown.add(dialog);
        }
        return shown;
    }

    @Test
    public void withTheGpsOffTheSettingsAlertShowsOnceAndTheAppGoesOnUntilTheGpsIsBack() {
        // Started with the GPS off: the map surface and each GPS state check ask for the alert, one shows.
        RalrovexActivity activity = TestApp.launch(new Intent(Intent.ACTION_MAIN), false).get();
        activity.mapView.renderer.onSurfaceCreated(null, null);
        button(activity, 10).performClick();
        TestApp.idle();
        // Two requests for the alert produce one dialog on screen.
        assertEquals(1, settingsAlerts(activity).size());
        assertEquals(MapHost.GpsState.NoGPS, activity.controls.gpsMode);
        ((AlertDialog) settingsAlerts(activity).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The positive button opens the location source settings and dismisses the alert.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(settingsAlerts(activity).isEmpty());

        // Switched on: fixes come through and the button follows.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Once the provider is enabled, the next position brings the state to Tracking.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestApp.fix(60.17, 24.94, System.currentTimeMillis());
        assertEquals(GpsEventListener.FixQuality.GPSFix, activity.getGpsService().getFixStatus());
        assertEquals(MapHost.GpsState.Tracking, activity.controls.gpsMode);

        // Switched off while running: the alert again, and the app goes on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The idle lets the provider change reach the app before the alerts are counted.
        TestApp.idle();
        assertEquals(1, settingsAlerts(activity).size());
        assertEquals(MapHost.GpsState.NoGPS, activity.controls.gpsMode);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aDrawnRouteIsSavedWithItsLength() {
        RalrovexActivity activity = TestApp.launch().get();
        long now = System.currentTimeMillis();
        // Button 3 starts drawing, each position adds a point, and a long press ends the route and
        // saves it.
        button(activity, 3).performClick();
        TestApp.fix(60.17, 24.94, now);
        TestApp.fix(60.18, 24.94, now + 1000);
        button(activity, 3).performLongClick();
        // 0.01 degrees of latitude is about 1113 m, which lies inside 1100 give or take 30.
        assertRecord(activity, PoiDatabase.PoiType.Route, 1100);
    }

    @Test
    public void aRecordedTrackIsSavedWithItsLength() {
        RalrovexActivity activity = TestApp.launch().get();
        long now = System.currentTimeMillis();
        recordButton(activity).performClick();
        assertTrue(activity.getGpsService().isRecording());
        TestApp.fix(60.17, 24.94, now);
        TestApp.fix(60.18, 24.94, now + 1000);
        // A long press stops recording and saves the track.
        recordButton(activity).performLongClick();
        assertTrue(!activity.getGpsService().isRecording());
        assertRecord(activity, PoiDatabase.PoiType.Track, 1100);
    }

    /** One record of the type, about 1.1 km long (0.01 degrees of latitude). */
    static void assertRecord(RalrovexActivity activity, PoiDatabase.PoiType type, double length) {
        ArrayList<PoiDatabase.PoiRecord> records = activity.getMapStore().getAllPois();
        assertEquals(1, records.size());
        assertEquals(type, records.get(0).type);
        // The 30 m tolerance covers the roughly 1113 m that both the drawn route and the recorded
        // track measure.
        assertEquals(length, records.get(0).distance, 30);
        assertNotNull(records.get(0).description);
    }
}
