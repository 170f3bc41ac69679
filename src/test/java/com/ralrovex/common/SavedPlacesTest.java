/*
 * Checks the saved-places dialog on places imported from a GPX file, and the listing of places
 * left in a version 5 database. row renders one adapter row and joins its two text lines with " |
 * ", so a row's whole appearance is checked in one string. The dialog's search field, list taps
 * and long-press menus, reached through GpxTest.longPress, drive the filtering, showing, renaming
 * and deleting, with results checked against the map store.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {
    @Before
    public void noUpdateCheck() {
        // Reuses GpxTest's setup, so the app makes no update check at start.
        new GpxTest().noUpdateCheck();
    }

    static String row(ItemSearchDialog dialog, int position) {
        // A fresh row view is built from the adapter rather than read from the list's children.
        android.view.View row = dialog.adapter.getView(position, null, dialog.listView);
        return ((TextView) row.findViewById(R.id.topItem)).getText() + " | " + ((TextView) row.findViewById(R.id.bottomItem)).getText();
    }

    @Test
    public void savedPlacesListsFiltersShowsRenamesAndDeletes() throws Exception {
        // SAMPLE plus a point whose name is empty
        RalrovexActivity app = GpxTest.openWithApp("trip.gpx", GpxTest.SAMPLE.replace("<rte>", "<wpt lat=\"60.2\" lon=\"25.2\"><name></name></wpt><rte>"));
        ItemSearchDialog dialog = GpxTest.openSavedPlaces(app);
        assertTrue(dialog.isShowing());
        // Places are listed in name order, so the empty name comes first at position 0.
        assertEquals(4, dialog.adapter.getCount());
        assertEquals("Kiosk | Point  N 6672126 E 385700", row(dialog, 1));
        assertEquals("Path | Route 1.1 km", row(dialog, 2));
        assertEquals("Walk | Track 1.1 km", row(dialog, 3));

        // prefix filter, case and leading spaces aside
        dialog.searchField.setText(" pa");
        assertEquals(1, dialog.adapter.getCount());
        assertEquals("Path", dialog.adapter.getItem(0).description);
        // a tap shows the route on the map, centred on its first point
        dialog.listView.performItemClick(null, 0, 0);
        GeoUtils.GeoPoint first = GeoUtils.toGeoPoint(60.0, 25.0);
        assertEquals(first.x, app.centerX, 0.5);
        assertEquals(first.y, app.centerY, 0.5);

        // a typed grid coordinate is listed as a point and shown where it is
        dialog.searchField.setText("N 6675000 E 385000");
        // The typed coordinate itself becomes the row's name.
        assertEquals("N 6675000 E 385000 | Point  N 6675000 E 385000", row(dialog, 0));
        dialog.listView.performItemClick(null, 0, 0);
        assertEquals(385000, app.centerX, 0.01);
        assertEquals(6675000, app.centerY, 0.01);

        // rename the nameless point: Save is off while the name is empty
        dialog.searchField.setText("");
        assertEquals(3, GpxTest.longPress(dialog, 0, R.string.rename).getMenu().size()); // offline: no send to group
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(rename).getView()).setText("Cabin");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The renamed point stays first, both in the store and in the list.
        assertEquals("Cabin", app.getMapStore().getAllPois().get(0).description);
        assertTrue(row(dialog, 0).startsWith("Cabin | "));

        // delete
        GpxTest.longPress(dialog, 2, R.string.delete);
        ArrayList<String> left = new ArrayList<>();
        for (PoiDatabase.PoiRecord r : app.getMapStore().getAllPois())
            left.add(r.description);
        assertEquals("[Cabin, Kiosk, Walk]", left.toString());
        // The list drops to three rows without the dialog being reopened.
        assertEquals(3, dialog.adapter.getCount());
    }

    @Test
    public void placesSavedByVersionFiveAreListedAfterAnUpdate() throws Exception {
        // UserPoi.db as version 5 left it, a route's points one row each in POINTS
        File file = RuntimeEnvironment.getApplication().getDatabasePath("UserPoi.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // In this schema POI has no column for a point count, and its times are text with
        // defaults.
        old.execSQL("CREATE TABLE POI (id INTEGER PRIMARY KEY, description TEXT NOT NULL, type STRING NOT NULL, x REAL NOT NULL, y REAL NOT NULL,"
                + " time TEXT DEFAULT '2000-01-01 00:00:00.000' NOT NULL, endtime TEXT DEFAULT '2000-01-01 00:00:00.000' NOT NULL, distance REAL DEFAULT 0.0 NOT NULL)");
        old.execSQL("CREATE TABLE POINTS (id INTEGER PRIMARY KEY AUTOINCREMENT, poiID INTEGER NOT NULL, x REAL NOT NULL, y REAL NOT NULL,"
                + " altitude REAL DEFAULT 0.0 NOT NULL, timeDiff INTEGER DEFAULT 0 NOT NULL)");
        old.execSQL("INSERT INTO POI (id, description, type, x, y, distance) VALUES (1, 'Path', 'Route', 60.0, 25.0, 1113.7)");
        // x holds the latitude here: the second point's 60.01 is read back below as its latitude.
        old.execSQL("INSERT INTO POINTS (poiID, x, y) VALUES (1, 60.0, 25.0), (1, 60.01, 25.0)");
        old.setVersion(5);
        old.close();

        RalrovexActivity app = TestApp.launch().get();
        assertEquals("Path | Route 1.1 km", row(GpxTest.openSavedPlaces(app), 0));
        PoiDatabase.PoiRecord path = app.getMapStore().getAllPois().get(0);
        // The point count must come from the two POINTS rows, since the old POI table stored none.
        assertEquals(2, path.pointCount);
        assertEquals(60.01, app.getMapStore().getPoints(path.id).get(1).latitude, 1e-9);
    }
}
