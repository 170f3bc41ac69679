/*
 * Checks GPX import and export through the running app. openWithApp writes a document into the
 * cache directory and launches the map screen with a view intent on it. saved then reads the
 * stored places back, keyed by description. Export is driven from the saved-places dialog by a
 * long press and a popup menu item, and nextMail polls for the mail the background export
 * produces. The attached file is parsed again with GpxParser and compared with what was stored
 * before.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    /**
     * Shared opening of every test document; each test appends its own elements and the closing
     * gpx tag.
     */
    static final String HEAD = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"t\">";
    /**
     * One waypoint, a two-point route and a two-point track whose points are a minute apart. The
     * second elevation, 0.0001, is a value Java's float-to-string conversion prints with an
     * exponent.
     */
    static final String SAMPLE = HEAD
            + "<wpt lat=\"60.17\" lon=\"24.94\"><name>Kiosk</name></wpt>"
            + "<rte><name>Path</name><rtept lat=\"60.0\" lon=\"25.0\"/><rtept lat=\"60.01\" lon=\"25.0\"/></rte>"
            + "<trk><name>Walk</name><trkseg><trkpt lat=\"61.0\" lon=\"25.0\"><ele>100.5</ele><time>2016-05-04T10:20:30Z</time></trkpt>"
            + "<trkpt lat=\"61.0\" lon=\"25.02\"><ele>0.0001</ele><time>2016-05-04T10:21:30Z</time></trkpt></trkseg></trk></gpx>";

    /** No update check at start, so the app reaches no outside server. */
    @Before
    public void noUpdateCheck() {
        RuntimeEnvironment.getApplication().getSharedPreferences("update_settings", 0).edit().putLong("time", System.currentTimeMillis()).commit();
    }

    /** The map screen opened with a .gpx file, as a file manager or mail app opens it. */
    static RalrovexActivity openWithApp(String name, String content) throws Exception {
        // The file is handed over as a file URI, as another app's view intent would carry it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return TestApp.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
    }

    /** The main screen's saved-places button. */
    static ItemSearchDialog openSavedPlaces(RalrovexActivity app) {
        // The idle lets the dialog show before it is fetched as the latest dialog.
        app.findViewById(2).performClick();
        TestApp.idle();
        return (ItemSearchDialog) ShadowDialog.getLatestDialog();
    }

    /** Long press on a row, then the popup menu item with the given title. */
    static PopupMenu longPress(ItemSearchDialog dialog, int position, int title) {
        ListView list = dialog.listView;
        // The long-click listener is called directly with a row view built by the adapter, using
        // the same value for position and id. The popup it opens is then the latest popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, dialog.adapter.getView(position, null, list), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles are matched against the resource string, so every item with that title is
            // clicked, and nothing is clicked if none matches.
            if (item.getTitle().equals(dialog.getContext().getString(title)))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        TestApp.idle();
        return popup;
    }

    /** The e-mail the app offers next; an export runs in the background. */
    static Intent nextMail(RalrovexActivity app) throws InterruptedException {
        Intent chooser = null;
        // Polls every 5 ms for up to 10 s and runs the looper on each pass, because the export
        // finishes on a background thread before the chooser is started.
        for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            TestApp.idle();
            chooser = shadowOf(app).getNextStartedActivity();
        }
        if (chooser == null)
            fail("no e-mail was offered");
        // A chooser carries the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Map<String, PoiDatabase.PoiRecord> saved(RalrovexActivity app) {
        // Keying by description means that places sharing a name collapse into the last one
        // listed.
        Map<String, PoiDatabase.PoiRecord> byName = new HashMap<>();
        for (PoiDatabase.PoiRecord r : app.getMapStore().getAllPois())
            byName.put(r.description, r);
        return byName;
    }

    @Test
    public void openingAGpxFileAddsItsPointRouteAndTrackWithTheirLengths() throws Exception {
        Map<String, PoiDatabase.PoiRecord> saved = saved(openWithApp("trip.gpx", SAMPLE));
        // The waypoint, the route and the track are stored as three separate records.
        assertEquals(3, saved.size());
        assertEquals(PoiDatabase.PoiType.Point, saved.get("Kiosk").type);
        assertEquals(60.17, saved.get("Kiosk").latitude, 1e-5);
        assertEquals(24.94, saved.get("Kiosk").longitude, 1e-5);
        assertEquals(PoiDatabase.PoiType.Route, saved.get("Path").type);
        assertEquals(1113.7, saved.get("Path").distance, 1); // 0.01 degrees of latitude at 60 N
        assertEquals(PoiDatabase.PoiType.Track, saved.get("Walk").type);
        assertEquals(1081.9, saved.get("Walk").distance, 1); // 0.02 degrees of longitude at 61 N
        assertEquals(2, saved.get("Walk").pointCount);
    }

    @Test
    public void eachSavedPlaceEmailedFromSavedPlacesReadsBackTheSame() throws Exception {
        RalrovexActivity app = openWithApp("trip.gpx", SAMPLE);
        Map<String, PoiDatabase.PoiRecord> before = saved(app);
        ItemSearchDialog dialog = openSavedPlaces(app);
        ArrayList<String> attachments = new ArrayList<>();
        // Each of the three rows is mailed by its own long press, and the attachment text is kept
        // for re-import.
        for (int i = 0; i < 3; i++) {
            longPress(dialog, i, R.string.exportToMail);
            Intent mail = nextMail(app);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(app.getString(R.string.gpxEmailTitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(app.getString(R.string.gpxEmailBody), mail.getStringExtra(Intent.EXTRA_TEXT));
            // The stream URI's path is read as a local file.
            Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            attachments.add(new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8));
            assertFalse(attachments.get(i), attachments.get(i).contains("E-")); // xsd:decimal takes no exponent
        }
        // Deleting every place first means the comparison below sees only what the attachments
        // restore.
        for (PoiDatabase.PoiRecord r : before.values())
            app.getMapStore().deletePoi(r.id);
        for (String gpx : attachments)
            assertTrue(new GpxParser(app).parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), "mail"));
        Map<String, PoiDatabase.PoiRecord> after = saved(app);
        assertEquals(before.keySet(), after.keySet());
        for (PoiDatabase.PoiRecord b : before.values()) {
            PoiDatabase.PoiRecord a = after.get(b.description);
            assertEquals(b.type, a.type);
            assertEquals(b.latitude, a.latitude, 1e-6);
            assertEquals(b.longitude, a.longitude, 1e-6);
            // Lengths must survive the round trip to within 1 cm.
            assertEquals(b.distance, a.distance, 0.01);
            assertEquals(b.pointCount, a.pointCount);
        }
        PoiDatabase.PoiRecord walk = after.get("Walk");
        // The track's start and end times must come back to the millisecond.
        assertEquals(before.get("Walk").time, walk.time);
        assertEquals(before.get("Walk").endTime, walk.endTime);
        // The small elevation must read back as exactly the same float.
        assertEquals(0.0001f, app.getMapStore().getPoints(walk.id).get(1).altitude, 0);
    }

    @Test
    public void theExportTaskStartedWithOneRecordMailsIt() throws Exception {
        RalrovexActivity app = openWithApp("trip.gpx", SAMPLE);
        // The task is started directly with one record instead of from the dialog; its mail still
        // arrives through nextMail.
        new GpxExportTask(app).execute(saved(app).get("Kiosk"));
        Uri file = nextMail(app).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8).contains(">Kiosk</name>"));
    }

    @Test
    public void aBrokenFileKeepsWhatClosedBeforeTheFaultAndTheAppGoesOn() throws Exception {
        // The route point is never closed, so parsing breaks inside the route after the waypoint
        // has already closed.
        RalrovexActivity app = openWithApp("broken.gpx", HEAD + "<wpt lat=\"60.17\" lon=\"24.94\"><name>Kiosk</name></wpt>"
                + "<rte><name>Path</name><rtept lat=\"60.0\" lon=\"25.0\"></rte></gpx>");
        // A failed import is reported with the import error toast.
        assertEquals(app.getString(R.string.gpx_import_error), ShadowToast.getTextOfLatestToast());
        // Only the waypoint was kept; the half-read route was not stored.
        assertEquals(1, openSavedPlaces(app).adapter.getCount());
        assertEquals("Kiosk", app.getMapStore().getAllPois().get(0).description);
    }

    @Test
    public void parserReadsNamesDescriptionsTimesAndElevationsAndSkipsNestedFields() throws Exception {
        RalrovexActivity app = TestApp.launch().get();
        String gpx = HEAD + "<metadata><name>File</name><desc>About</desc></metadata>"
                + "<wpt lat=\"60.2\" lon=\"25.2\"><name>Twenty-five characters ab</name><desc>0123456789</desc>"
                + "<extensions><desc>nested</desc></extensions></wpt>"
                + "<rte><name>Loop</name><rtept lat=\"60.0\" lon=\"25.0\"><name>Turn</name><ele>9</ele></rtept><rtept lat=\"60.0\" lon=\"25.01\"/></rte>"
                + "<trk><name>Walk</name><trkseg><trkpt lat=\"61.0\" lon=\"25.0\"><ele>100.5</ele><time>2016-05-04T10:20:30Z</time></trkpt>"
                + "<trkpt lat=\"61.0\" lon=\"25.02\"><ele>high</ele><time>2016-05-04T12:21:30.500+02:00</time></trkpt></trkseg></trk>"
                + "<wpt lat=\"60.1\" lon=\"25.1\"><ele>5</ele><time>2016-05-04T10:20:30Z</time></wpt></gpx>";
        // The source name given here, "import", becomes the name of the final nameless waypoint.
        assertTrue(new GpxParser(app).parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), "import"));
        Map<String, PoiDatabase.PoiRecord> saved = saved(app);
        // Each place is named from its own name and desc only: a nameless point after a described one takes the given
        // name; the file's metadata and a route point's name are not names of places.
        assertEquals(new HashSet<>(Arrays.asList("Twenty-five characters ab-01234", "Loop", "Walk", "import")), saved.keySet());
        assertEquals(60.1, saved.get("import").latitude, 1e-5);
        // Both route points count, whether or not they carry a name or an elevation.
        assertEquals(2, saved.get("Loop").pointCount);
        // name-description within 30 characters; the nested desc is skipped
        assertEquals(PoiDatabase.PoiType.Point, saved.get("Twenty-five characters ab-01234").type);
        PoiDatabase.PoiRecord walk = saved.get("Walk");
        assertEquals(GeoUtils.parseDate("2016-05-04T10:20:30Z"), walk.time);
        // 12:21:30.500 at +02:00 is 10:21:30.500 UTC, 60.5 s after the first point, so the end
        // time lies 60500 ms later.
        assertEquals(walk.time.getTime() + 60500, walk.endTime.getTime());
        ArrayList<PoiDatabase.PoiPoint> points = app.getMapStore().getPoints(walk.id);
        assertEquals(100.5, points.get(0).altitude, 0);
        assertEquals(0, points.get(1).altitude, 0); // unreadable elevation
        // timeDiff holds the same 60500 ms offset, measured from the first point's time.
        assertEquals(60500, points.get(1).timeDiff);
        // a track's own time that can't be read, first in the file, is passed over and the track saved
        assertTrue(new GpxParser(app).parse(new ByteArrayInputStream((HEAD + "<trk><name>Run</name><time>today</time><trkseg>"
                + "<trkpt lat=\"61.0\" lon=\"25.0\"/></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8)), "x"));
        assertTrue(saved(app).containsKey("Run"));
        // a point without lat fails the parse
        assertFalse(new GpxParser(app).parse(new ByteArrayInputStream((HEAD + "<wpt lon=\"25\"/></gpx>").getBytes(StandardCharsets.UTF_8)), "x"));
    }
}
