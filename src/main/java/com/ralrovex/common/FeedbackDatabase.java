/*
 * Keeps feedback records in a local SQLite table until they are uploaded. saveFeedback gives each
 * record the next id and inserts it with hasBeenSent 0. getUnsentFeedback reads back the rows
 * still at 0, and markSent sets a row to 1 so later reads skip it. onCreate builds the table when
 * the constructor first opens the database.
 */
package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class FeedbackDatabase extends SQLiteOpenHelper {

    public FeedbackDatabase(Context context) {
        // Fetching the writable database at once creates the file and runs onCreate on first use,
        // so later reads find the table.
        super(context, "MMLFeedback.db", null, DATABASE_VERSION);

        // Create/open the database
        getWritableDatabase();
    }

    private final static int DATABASE_VERSION = 1;

    /**
     * Takes the largest stored id plus one, so a largest id of 7 gives 8. On an empty table MAX
     * returns one row holding NULL, which getLong reads as 0, giving 1. The final return 1 covers
     * a query with no row.
     */
    long nextId(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT MAX(id) AS total FROM MMLFeedback", new String[]{});
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0) + 1;
            cursor.close();
            return id;
        }
        cursor.close();
        return 1;
    }

    public ArrayList<GeoUtils.Feedback> getUnsentFeedback() {
        return readFeedback(getReadableDatabase());
    }

    public void markSent(long id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Mark saved
            SQLiteStatement update = db.compileStatement("UPDATE MMLFeedback SET hasBeenSent = ? WHERE id = ?;");
            update.bindLong(1, 1); // Mark saved
            update.bindLong(2, id); // Set id
            update.execute();
            update.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveFeedback(GeoUtils.Feedback feedback) {
        SQLiteDatabase db = getWritableDatabase();
        // The id is set on the caller's object before the insert, so the same object can later be
        // passed by id to markSent.
        feedback.id = nextId(db);

        try {
            SQLiteStatement insert = db.compileStatement("INSERT INTO MMLFeedback("
                            + "LahetysHetki,"
                            + "MaastokohdeNimi,"
                            + "KuvausTeksti,"
                            + "SyyTeksti,"
                            + "x,"
                            + "y,"
                            + "Nimi,"
                            + "SahkopostiosoiteTeksti,"
                            + "PuhelinnumeroTeksti,"
                            + "YhteydenottopyyntoKytkin,"
                            + "hasBeenSent,"
                            + "id"
                            + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");

            insert.bindLong(1, feedback.date.getTime());
            // Every bound string must be non-null: bindString throws IllegalArgumentException on
            // null, and the SQLException catch does not handle that.
            insert.bindString(2, feedback.mapName);
            insert.bindString(3, feedback.description);
            insert.bindString(4, feedback.reason);
            // Latitude goes into x and longitude into y, and readFeedback maps them back in the
            // same order.
            insert.bindDouble(5, feedback.location.latitude);
            insert.bindDouble(6, feedback.location.longitude);
            insert.bindString(7, feedback.name);
            insert.bindString(8, feedback.email);
            insert.bindString(9, feedback.phone);
            // Booleans are stored as 1 or 0 and read back as true only for exactly 1.
            insert.bindLong(10, feedback.contactRequested ? 1 : 0);
            insert.bindLong(11, 0); // Not saved
            insert.bindLong(12, feedback.id);
            insert.execute();
            insert.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Column indexes in the loop follow the order of the projection array, so the two must change
     * together. On an empty result the cursor starts after the last row and the method returns an
     * empty list.
     */
    public ArrayList<GeoUtils.Feedback> readFeedback(SQLiteDatabase db) {
        ArrayList<GeoUtils.Feedback> result = new ArrayList<>(10);
        Cursor cursor = db.query("MMLFeedback", new String[]{
                        "id", "LahetysHetki", "MaastokohdeNimi", "KuvausTeksti", "SyyTeksti",
                        "x", "y", "Nimi", "SahkopostiosoiteTeksti", "PuhelinnumeroTeksti", "YhteydenottopyyntoKytkin", "hasBeenSent"
                },
                " hasBeenSent=?", new String[]{
                        "0"
                }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GeoUtils.Feedback feedback = new GeoUtils.Feedback();
            feedback.id = cursor.getLong(0);
            feedback.date = new Date(cursor.getLong(1));
            feedback.mapName = cursor.getString(2);
            feedback.description = cursor.getString(3);
            feedback.reason = cursor.getString(4);
            feedback.location = new GeoUtils.LatLon(cursor.getDouble(5), cursor.getDouble(6));
            feedback.name = cursor.getString(7);
            feedback.email = cursor.getString(8);
            feedback.phone = cursor.getString(9);
            feedback.contactRequested = (1 == cursor.getLong(10));
            feedback.sent = (1 == cursor.getLong(11));
            result.add(feedback);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is NOT NULL, which is why saveFeedback binds a value for each
        // one. The id is an INTEGER PRIMARY KEY supplied by nextId.
        db.execSQL("CREATE TABLE MMLFeedback ("
                + "id INTEGER PRIMARY KEY, "
                + "LahetysHetki INTEGER NOT NULL, "
                + "MaastokohdeNimi TEXT NOT NULL, "
                + "KuvausTeksti STRING NOT NULL, "
                + "SyyTeksti TEXT NOT NULL, "
                + "x REAL NOT NULL, "
                + "y REAL NOT NULL, "
                + "Nimi TEXT NOT NULL, "
                + "SahkopostiosoiteTeksti TEXT NOT NULL,"
                + "PuhelinnumeroTeksti TEXT NOT NULL, "
                + "YhteydenottopyyntoKytkin INTEGER NOT NULL, "
                + "hasBeenSent INTEGER NOT NULL"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
