/*
 * Stores user points of interest, routes and tracks in SQLite through an Android open helper. Each
 * POI row holds a summary: description, type, first coordinate, distance, start and end times in
 * milliseconds, and point count. A route or track keeps its coordinates in POINTSBLOB as packed
 * big-endian arrays: doubles for latitude and longitude, and on a track also floats for altitude
 * and longs for time steps. The save methods insert the POI row through insertPoi, then one blob
 * row under the same id through insertPointBlobs, and getPoints unpacks it using the POI's type.
 * onUpgrade carries older schemas forward step by step, ending by packing the one-row-per-point
 * POINTS table into blobs.
 */
package com.ralrovex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

public class PoiDatabase extends SQLiteOpenHelper {


	public PoiDatabase(Context context) {
		// Schema version 7 decides whether onCreate or onUpgrade runs, and from which oldVersion.
		super(context, "UserPoi.db", null, 7);
		// Opening the writable database here makes creation or upgrade happen at construction
		// rather than on first use.
		getWritableDatabase();
	}

	public enum PoiType {
		Point, Route, Track
	};

	/**
	 * Summary of one POI row; the same class is filled by queryPoi, queryAllPois, queryPointPois
	 * and querySummaries.
	 */
	public static class PoiRecord {
		public String description;
		public double latitude;
		public double longitude;
		public long id;
		public PoiType type;
		/**
		 * Number of points stored for a route or track; it also sizes the arrays in loadBlobPoints
		 * and rewriteBlobs.
		 */
		public long pointCount;
		public float distance;
		/**
		 * Taken from the millisecond columns; endTime equals time when endtimeLong is not
		 * positive.
		 */
		public Date time;
		public Date endTime;
	}

	public static class PoiPoint {
		public double latitude;
		public double longitude;
		public float altitude;
		/**
		 * Milliseconds since the previous point, 0 for the first, so summing from the start time
		 * gives each point's time.
		 */
		public long timeDiff;
		/**
		 * From loadBlobPoints this is the index inside the blob; from loadRowPoints it is the
		 * POINTS row id, which fixCoordinates uses to update that row.
		 */
		public long pointId;
	}

	private ArrayList<PoiPoint> loadBlobPoints(final SQLiteDatabase db,
			long poiId) {

		// The POI's type tells whether the altitude and time blobs are present, and its pointCount
		// presizes the list.
		PoiRecord poiRecord = queryPoi(db, poiId);
		ArrayList<PoiPoint> points = new ArrayList<PoiPoint>(
				(int) poiRecord.pointCount);

		String where = " poiID=? ";
		String[] whereArgs = { "" + poiId };
		String orderBy = " id ASC ";
		String[] cols = { "x", "y", "altitude", "timeDiff", "id" };

		Cursor c = db.query("POINTSBLOB", cols, where, whereArgs, null, null,
				orderBy);

		DoubleBuffer latBuffer, lonBuffer;
		FloatBuffer altBuffer;
		LongBuffer timeBuffer;
		c.moveToFirst();

		// Each blob row is unpacked in full; saves write one row per POI, so the list normally
		// comes from a single row.
		while (!c.isAfterLast()) {
			byte[] latBlob = c.getBlob(0);
			byte[] lonBlob = c.getBlob(1);

			altBuffer = null;
			timeBuffer = null;

			if (PoiType.Track == poiRecord.type) {
				byte[] alt = c.getBlob(2);
				byte[] times = c.getBlob(3);
				// Floats take 4 bytes and longs 8, so a 3-point track has a 12-byte altitude blob
				// and a 24-byte time blob beside two 24-byte coordinate blobs.
				altBuffer = ByteBuffer.wrap(alt).asFloatBuffer();
				timeBuffer = ByteBuffer.wrap(times).asLongBuffer();
			}

			latBuffer = ByteBuffer.wrap(latBlob).asDoubleBuffer();
			lonBuffer = ByteBuffer.wrap(lonBlob).asDoubleBuffer();

			// The point count comes from the latitude blob: 8 bytes per double, so 80 bytes give
			// 10 points.
			for (int i = 0; i < latBuffer.capacity(); i++) {
				PoiPoint point = new PoiPoint();
				point.latitude = latBuffer.get(i);
				point.longitude = lonBuffer.get(i);

				if (PoiType.Track == poiRecord.type) {
					point.altitude = altBuffer.get(i);
					point.timeDiff = timeBuffer.get(i);
				}

				// The index restarts at 0 for each blob row.
				point.pointId = i;

				points.add(point);
			}

			c.moveToNext();
		}

		c.close();

		return points;
	}

	/**
	 * Reads the per-point POINTS table, which exists only in schemas before version 7, so only the
	 * upgrade steps use it.
	 */
	private ArrayList<PoiPoint> loadRowPoints(SQLiteDatabase db, long poiId) {

		ArrayList<PoiPoint> points = new ArrayList<PoiPoint>(1000);

		String where = " poiID=? ";
		String[] whereArgs = { "" + poiId };
		String orderBy = " id ASC ";
		String[] cols = { "x", "y", "altitude", "timeDiff", "id" };

		Cursor c = db.query("POINTS", cols, where, whereArgs, null, null,
				orderBy);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			PoiPoint point = new PoiPoint();

			point.latitude = c.getDouble(0);
			point.longitude = c.getDouble(1);
			point.altitude = c.getFloat(2);
			point.timeDiff = c.getLong(3);
			point.pointId = c.getLong(4);

			points.add(point);
			c.moveToNext();
		}

		c.close();

		return points;
	}

	/**
	 * Sums GeoUtils.distance over consecutive pairs after converting both ends with toGeoPoint; a
	 * list of 0 or 1 points gives 0.
	 */
	float computeTrackLength(AbstractList<PoiPoint> track) {
		float distance = 0;

		for (int i = 0; i < track.size() - 1; ++i) {
			GeoUtils.GeoPoint a = GeoUtils.toGeoPoint(track.get(i).latitude,
					track.get(i).longitude);
			GeoUtils.GeoPoint b = GeoUtils.toGeoPoint(track.get(i + 1).latitude,
					track.get(i + 1).longitude);

			distance += GeoUtils.distance(a.x, a.y, b.x, b.y);
		}

		return distance;
	}

	/**
	 * Ids come from MAX(id) + 1, so with ids 1, 2 and 5 in POI the next id is 6.
	 */
	long nextPoiId() {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT MAX(id) AS total FROM POI";
		Cursor c = db.rawQuery(query, new String[0]);

		long index = 0;
		if (c.moveToFirst()) {
			index = c.getLong(0);
		}
		c.close();

		return index + 1;
	}

	public long insertPoi(String description, double latitude, double longitude,
			PoiType type, Date startTime, Date endTime, float distance,
			long pointCount) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Stays 0 if the statement cannot be compiled, since errors are printed rather than
		// thrown.
		long recordId = 0;

		try {
			SQLiteStatement stmt = db
					.compileStatement("INSERT INTO POI(id,description,type,x,y,time,endtime,distance,timeLong,endtimeLong,pointCount) VALUES (?,?,?,?,?,?,?,?,?,?,?)");

			recordId = nextPoiId();

			stmt.bindLong(1, recordId);
			stmt.bindString(2, description);
			stmt.bindString(3, type.toString());
			stmt.bindDouble(4, latitude);
			stmt.bindDouble(5, longitude);
			// The text time columns are NOT NULL, so they get empty strings; the real times go to
			// timeLong and endtimeLong.
			stmt.bindString(6, "");
			stmt.bindString(7, "");
			stmt.bindDouble(8, distance);
			stmt.bindLong(9, startTime.getTime());
			stmt.bindLong(10, endTime.getTime());
			stmt.bindLong(11, pointCount);
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return recordId;
	}

	/**
	 * Saves a track as one POI row plus one blob row; an empty list writes nothing and returns -1.
	 */
	public long saveTrack(String description, AbstractList<TrackPoint> track) {

		long recordId = -1;
		if (track.size() > 0) {
			double x = (float) track.get(0).location.getLatitude();
			double y = (float) track.get(0).location.getLongitude();

			Date startTime = new Date(track.get(0).time);
			Date endTime = new Date(track.get(track.size() - 1).time);

			float distance = computePathLength(track);

			recordId = insertPoi(description, x, y, PoiType.Track, startTime,
					endTime, distance, track.size());

			SQLiteDatabase db = this.getWritableDatabase();

			// Each point takes 8 bytes per coordinate, 4 for altitude and 8 for its time step,
			// matching what loadBlobPoints reads back.
			int size = 8 * (track.size());
			byte[] lats = new byte[size];
			byte[] lons = new byte[size];
			byte[] alts = new byte[4 * (track.size())];
			byte[] times = new byte[4 * 2 * (track.size())];

			ByteBuffer latBB = ByteBuffer.wrap(lats);
			ByteBuffer lonBB = ByteBuffer.wrap(lons);
			ByteBuffer altBB = ByteBuffer.wrap(alts);
			ByteBuffer timeBB = ByteBuffer.wrap(times);

			// Starting from the first point's own time makes its step 0; times 1000, 1500 and 2300
			// are stored as 0, 500 and 800.
			long previousLocationTime = track.get(0).time;

			for (int i = 0; i < track.size(); ++i) {
				latBB.putDouble(track.get(i).location.getLatitude());
				lonBB.putDouble(track.get(i).location.getLongitude());
				altBB.putFloat((float) track.get(i).location.getAltitude());
				timeBB.putLong(track.get(i).time - previousLocationTime);

				previousLocationTime = track.get(i).time;
			}

			insertPointBlobs(db, recordId, lats, lons, alts, times);

		}
		return recordId;
	}

	/**
	 * Takes coordinate blobs already packed by the caller, 8 bytes per big-endian double, so 80
	 * bytes of lats become a 10-point route.
	 */
	public long saveRouteBlobs(String description, Date startTime,
			double latitude, double longitude, byte[] lats, byte[] lons,
			double distance) {
		long recordId = -1;

		if (lats.length > 0) {
			recordId = insertPoi(description, latitude, longitude,
					PoiType.Route, startTime, startTime, (float) distance,
					lats.length / 8);

			SQLiteDatabase db = this.getWritableDatabase();

			insertPointBlobs(db, recordId, lats, lons, null, null);
		}
		return recordId;
	}

	/**
	 * Routes store only latitude and longitude blobs; loadBlobPoints reads altitude and time steps
	 * only for tracks.
	 */
	public long saveRoute(String description, Date time,
			AbstractList<PoiPoint> track) {
		long recordId = -1;

		if (track.size() > 0) {
			PoiPoint first = track.get(0);
			float distance = computeTrackLength(track);

			recordId = insertPoi(description, first.latitude, first.longitude,
					PoiType.Route, time, time, distance, track.size());

			SQLiteDatabase db = this.getWritableDatabase();

			int size = 8 * (track.size());
			byte[] lats = new byte[size];
			byte[] lons = new byte[size];

			ByteBuffer latBB = ByteBuffer.wrap(lats);
			ByteBuffer lonBB = ByteBuffer.wrap(lons);

			for (int i = 0; i < track.size(); ++i) {
				latBB.putDouble(track.get(i).latitude);
				lonBB.putDouble(track.get(i).longitude);
			}

			insertPointBlobs(db, recordId, lats, lons, null, null);
		}
		return recordId;
	}

	/**
	 * Returns null when no POI has this id.
	 */
	public PoiRecord queryPoi(SQLiteDatabase db, long poiId) {
		String where = " id=" + poiId + " ";
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = " description ASC ";
		String[] cols = { "description", "x", "y", "id", "type", "distance",
				"endtimeLong", "timeLong", "pointCount" };

		Cursor c = db.query("POI", cols, where, whereArgs, groupBy, having,
				orderBy);

		PoiRecord r = null;
		c.moveToFirst();
		if (!c.isAfterLast()) {
			r = new PoiRecord();

			r.description = c.getString(0);
			r.latitude = c.getFloat(1);
			r.longitude = c.getFloat(2);
			r.id = c.getLong(3);
			// The type column holds PoiType.toString(), as written by insertPoi, so valueOf maps
			// it back.
			r.type = PoiType.valueOf(c.getString(4));
			r.distance = c.getFloat(5);
			r.time = new Date(c.getLong(7));

			r.endTime = r.time;
			// An endtimeLong of 0, the default added by the version 6 step, falls back to the
			// start time.
			if (c.getLong(6) > 0) {
				r.endTime = new Date(c.getLong(6));
			}

			r.pointCount = c.getLong(8);

		}

		c.close();

		return r;
	}

	/**
	 * Adds every point's timeDiff to the start; start 0 with steps 0, 500 and 800 gives 1300 ms.
	 */
	Date computeEndTime(Date startTime, AbstractList<PoiPoint> route) {
		long endTimeLong = startTime.getTime();

		for (int i = 0; i < route.size(); ++i) {
			endTimeLong += route.get(i).timeDiff;
		}

		return new Date(endTimeLong);
	}

	public void deletePoi(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the summary and every blob row of that POI.
		db.execSQL("DELETE FROM POI WHERE id=" + id + ";");
		db.execSQL("DELETE FROM POINTSBLOB WHERE poiID=" + id + ";");
	}

	public void updateDescription(long id, String description) {
		SQLiteDatabase db = this.getWritableDatabase();

		try {
			SQLiteStatement stmt = db
					.compileStatement("UPDATE POI SET description = ? WHERE id = ?;");
			stmt.bindString(1, description);
			stmt.bindLong(2, id);
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only in the version 6 upgrade step, right after the two long columns are added.
	 */
	void backfillTimes(final SQLiteDatabase db) {
		// Writes each record's time and endTime, as read by querySummaries, into the long columns.
		// pointCount comes only with the version 7 step, so queryAllPois can't read the rows yet.
		ArrayList<PoiRecord> pois = querySummaries(db);
		for (int i = 0; i < pois.size(); ++i) {
			PoiRecord poi = pois.get(i);

			try {
				SQLiteStatement stmt = db
						.compileStatement("UPDATE POI SET endTimeLong = ?, timeLong = ? WHERE id = ?;");
				stmt.bindLong(1, poi.endTime.getTime());
				stmt.bindLong(2, poi.time.getTime());
				stmt.bindLong(3, poi.id);
				stmt.execute();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores one POI's points as a single POINTSBLOB row; altitude and time columns are written
	 * only when alts is non-null, and then times must be given too.
	 */
	void insertPointBlobs(SQLiteDatabase db, long poiId, byte[] lats,
			byte[] lons, byte[] alts, byte[] times) {
		String insert = "insert into " + "POINTSBLOB"
				+ " ( poiId, x, y) values (?,?,?)";

		if (alts != null) {
			insert = "insert into " + "POINTSBLOB"
					+ " ( poiId, x, y, altitude, timeDiff) values (?,?,?,?,?)";
		}

		// setTransactionSuccessful is reached only if the insert succeeds, so on SQLException
		// endTransaction rolls the row back.
		db.beginTransaction();

		try {
			SQLiteStatement stmt = db.compileStatement(insert);
			stmt.bindLong(1, poiId);
			stmt.bindBlob(2, lats);
			stmt.bindBlob(3, lons);
			if (alts != null) {
				stmt.bindBlob(4, alts);
				stmt.bindBlob(5, times);
			}
			stmt.executeInsert();

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same pairwise sum as computeTrackLength, reading coordinates from each TrackPoint's
	 * location.
	 */
	float computePathLength(AbstractList<TrackPoint> track) {
		float distance = 0;

		for (int i = 0; i < track.size() - 1; ++i) {
			GeoUtils.GeoPoint a = GeoUtils.toGeoPoint(track.get(i).location.getLatitude(),
					track.get(i).location.getLongitude());
			GeoUtils.GeoPoint b = GeoUtils.toGeoPoint(track.get(i + 1).location.getLatitude(),
					track.get(i + 1).location.getLongitude());

			distance += GeoUtils.distance(a.x, a.y, b.x, b.y);
		}

		return distance;
	}

	public PoiRecord getPoi(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		return queryPoi(db, id);
	}

	public ArrayList<PoiRecord> getPointPois() {
		SQLiteDatabase db = this.getReadableDatabase();
		return queryPointPois(db);
	}

	/**
	 * Runs in the version 5 step; querySummaries is used because the long time and pointCount
	 * columns do not exist yet.
	 */
	void fixCoordinates(final SQLiteDatabase db) {
		ArrayList<PoiRecord> pois = querySummaries(db);

		for (int i = 0; i < pois.size(); ++i) {
			PoiRecord poi = pois.get(i);

			// Records with a coordinate outside 0 to 400 have it and all their POINTS rows
			// converted with GeoUtils.toLatLon.
			if (poi.latitude > 400 || poi.latitude < 0 || poi.longitude > 400
					|| poi.longitude < 0) {
				ArrayList<PoiPoint> route = loadRowPoints(db, poi.id);

				// The distance is summed on the stored values before they are converted.
				float distance = 0;
				for (int j = 0; j < route.size() - 1; ++j) {
					distance += GeoUtils.distance(route.get(j).latitude,
							route.get(j).longitude, route.get(j + 1).latitude,
							route.get(j + 1).longitude);
				}
				// poi.time is Date(0) from querySummaries, so endTime is the epoch plus the sum of
				// the route's time steps.
				Date endTime = computeEndTime(poi.time, route);

				GeoUtils.LatLon converted = GeoUtils.toLatLon(poi.latitude, poi.longitude);

				try {
					SQLiteStatement stmt = db
							.compileStatement("UPDATE POI SET x = ?, y = ?, distance = ?, endTime = ? WHERE id = ?;");
					stmt.bindDouble(1, converted.latitude);
					stmt.bindDouble(2, converted.longitude);
					stmt.bindDouble(3, distance);
					stmt.bindString(4, GeoUtils.formatDate(endTime));
					stmt.bindLong(5, poi.id);
					stmt.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Every POINTS row of the record is converted the same way and matched by both its
				// own id and the POI id.
				for (int j = 0; j < route.size(); ++j) {
					PoiPoint point = route.get(j);
					GeoUtils.LatLon pointConverted = GeoUtils.toLatLon(point.latitude,
							point.longitude);

					try {
						SQLiteStatement stmt = db
								.compileStatement("UPDATE POINTS SET x = ?, y = ? WHERE id = ? AND poiID = ?;");
						stmt.bindDouble(1, pointConverted.latitude);
						stmt.bindDouble(2, pointConverted.longitude);

						stmt.bindLong(3, point.pointId);
						stmt.bindLong(4, poi.id);

						stmt.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		}

	}

	public ArrayList<PoiRecord> getAllPois() {
		SQLiteDatabase db = getReadableDatabase();
		return queryAllPois(db);
	}

	/**
	 * Unpacks the blob row of a route or track; altitude and timeDiff stay 0 unless the POI is a
	 * track.
	 */
	public ArrayList<PoiPoint> getPoints(long poiId) {
		SQLiteDatabase db = getReadableDatabase();

		return loadBlobPoints(db, poiId);
	}

	/**
	 * Must run after the pointCount column is added, since queryAllPois reads it; Point POIs keep
	 * the default 0.
	 */
	void updatePointCounts(final SQLiteDatabase db) {
		ArrayList<PoiRecord> pois = queryAllPois(db);
		for (int i = 0; i < pois.size(); ++i) {
			PoiRecord poi = pois.get(i);
			if (PoiType.Point != poi.type) {
				try {
					long pointCount = db.compileStatement(
							"select count(*) from POINTS where poiId='"
									+ poi.id + "';").simpleQueryForLong();
					SQLiteStatement stmt = db
							.compileStatement("UPDATE POI SET pointCount = ? WHERE id = ?;");
					stmt.bindLong(1, pointCount);
					stmt.bindLong(2, poi.id);
					stmt.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Packs each route or track into one blob row under its POI id; arrays are sized from
	 * pointCount, so updatePointCounts must run first.
	 */
	void rewriteBlobs(final SQLiteDatabase db) {
		ArrayList<PoiRecord> pois = queryAllPois(db);
		for (int i = 0; i < pois.size(); ++i) {
			PoiRecord poi = pois.get(i);

			if (PoiType.Point != poi.type) {
				try {

					ArrayList<PoiPoint> route = loadRowPoints(db, poi.id);
					byte[] lats = new byte[(int) poi.pointCount * 8];
					byte[] lons = new byte[(int) poi.pointCount * 8];
					byte[] alts = null;
					byte[] times = null;

					ByteBuffer latBB = ByteBuffer.wrap(lats);
					ByteBuffer lonBB = ByteBuffer.wrap(lons);

					// POINTS rows come in id order, so blob index j matches the j-th stored point.
					for (int j = 0; j < route.size(); ++j) {
						latBB.putDouble(route.get(j).latitude);
						lonBB.putDouble(route.get(j).longitude);
					}

					if (PoiType.Track == poi.type) {
						alts = new byte[(int) poi.pointCount * 4];
						times = new byte[(int) poi.pointCount * 8];
						ByteBuffer altBB = ByteBuffer.wrap(alts);
						ByteBuffer timeBB = ByteBuffer.wrap(times);

						for (int j = 0; j < route.size(); ++j) {
							altBB.putFloat(route.get(j).altitude);
							timeBB.putLong(route.get(j).timeDiff);
						}
					}

					insertPointBlobs(db, poi.id, lats, lons, alts, times);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Only Point-type rows, in no set order; their type is set directly instead of being parsed.
	 */
	public ArrayList<PoiRecord> queryPointPois(SQLiteDatabase db) {
		ArrayList<PoiRecord> result = new ArrayList<PoiRecord>(100);

		String where = " type=?";
		String[] whereArgs = { "" + PoiType.Point.toString() };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String[] cols = { "description", "x", "y", "id", "type", "distance",
				"endtimeLong", "timeLong", "pointCount" };

		Cursor c = db.query("POI", cols, where, whereArgs, groupBy, having,
				orderBy);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			PoiRecord r = new PoiRecord();

			r.description = c.getString(0);
			r.latitude = c.getFloat(1);
			r.longitude = c.getFloat(2);
			r.id = c.getLong(3);
			r.type = PoiType.Point;
			r.distance = c.getFloat(5);
			r.time = new Date(c.getLong(7));

			r.endTime = r.time;
			if (c.getLong(6) > 0) {
				r.endTime = new Date(c.getLong(6));
			}

			r.pointCount = c.getLong(8);

			result.add(r);
			c.moveToNext();
		}

		c.close();

		return result;
	}

	public ArrayList<PoiRecord> queryAllPois(SQLiteDatabase db) {
		ArrayList<PoiRecord> result = new ArrayList<PoiRecord>(100);

		String where = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = " description ASC ";
		String[] cols = { "description", "x", "y", "id", "type", "distance",
				"endtimeLong", "timeLong", "pointCount" };

		Cursor c = db.query("POI", cols, where, whereArgs, groupBy, having,
				orderBy);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			PoiRecord r = new PoiRecord();

			r.description = c.getString(0);
			r.latitude = c.getFloat(1);
			r.longitude = c.getFloat(2);
			r.id = c.getLong(3);
			r.type = PoiType.valueOf(c.getString(4));
			r.distance = c.getFloat(5);
			r.time = new Date(c.getLong(7));

			r.endTime = r.time;
			if (c.getLong(6) > 0) {
				r.endTime = new Date(c.getLong(6));
			}

			r.pointCount = c.getLong(8);

			result.add(r);
			c.moveToNext();
		}

		c.close();

		return result;
	}

	/**
	 * Reads only columns present from the version 5 step on, with both times set to Date(0), so
	 * the upgrade steps can use it before the newer columns exist.
	 */
	public ArrayList<PoiRecord> querySummaries(SQLiteDatabase db) {
		ArrayList<PoiRecord> result = new ArrayList<PoiRecord>(100);

		String where = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = " description ASC ";
		String[] cols = { "description", "x", "y", "id", "type", "distance" };

		Cursor c = db.query("POI", cols, where, whereArgs, groupBy, having,
				orderBy);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			PoiRecord r = new PoiRecord();

			r.description = c.getString(0);
			r.latitude = c.getFloat(1);
			r.longitude = c.getFloat(2);
			r.id = c.getLong(3);
			r.type = PoiType.valueOf(c.getString(4));
			r.distance = c.getFloat(5);
			r.time = new Date(0);
			r.endTime = r.time;

			result.add(r);
			c.moveToNext();
		}

		c.close();

		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install gets the version 7 schema at once, with no POINTS table and with no
		// upgrade steps run.
		String[] statements = {
				"CREATE TABLE POI (id INTEGER PRIMARY KEY, description TEXT NOT NULL, type STRING NOT NULL, x REAL NOT NULL, y REAL NOT NULL, distance REAL NOT NULL, endtime TEXT NOT NULL, time TEXT NOT NULL, endtimeLong INTEGER NOT NULL, timeLong INTEGER NOT NULL, pointCount INTEGER NOT NULL);",

				"CREATE TABLE POINTSBLOB (id INTEGER PRIMARY KEY AUTOINCREMENT, poiID INTEGER NOT NULL, x BLOB NOT NULL, y BLOB NOT NULL, altitude BLOB, timeDiff BLOB);" };

		for (int i = 0; i < statements.length; ++i) {
			db.execSQL(statements[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// The steps are cumulative: an oldVersion of 3 runs all four blocks in order, each
			// relying on columns added by the ones before.
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE POI ADD COLUMN time TEXT DEFAULT '2000-01-01 00:00:00.000' NOT NULL;");
				db.execSQL("ALTER TABLE POINTS ADD COLUMN altitude REAL DEFAULT 0.0 NOT NULL;");
				db.execSQL("ALTER TABLE POINTS ADD COLUMN timeDiff INTEGER DEFAULT 0 NOT NULL;");
			}

			if (oldVersion < 5) {

				db.execSQL("ALTER TABLE POI ADD COLUMN endtime TEXT DEFAULT '2000-01-01 00:00:00.000' NOT NULL;");
				db.execSQL("ALTER TABLE POI ADD COLUMN distance REAL DEFAULT 0.0 NOT NULL;");

				fixCoordinates(db);
			}

			if (oldVersion < 6) {
				db.execSQL("ALTER TABLE POI ADD COLUMN endtimeLong INTEGER DEFAULT 0 NOT NULL;");
				db.execSQL("ALTER TABLE POI ADD COLUMN timeLong INTEGER DEFAULT 0 NOT NULL;");
				backfillTimes(db);
			}

			// Order matters: the blob table and pointCount must exist, the counts must be filled
			// and the rows packed before POINTS is dropped.
			if (oldVersion < 7) {
				String[] statements = { "CREATE TABLE POINTSBLOB (id INTEGER PRIMARY KEY AUTOINCREMENT, poiID INTEGER NOT NULL, x BLOB NOT NULL, y BLOB NOT NULL, altitude BLOB, timeDiff BLOB);", };

				for (int i = 0; i < statements.length; ++i) {
					db.execSQL(statements[i]);
				}

				db.execSQL("ALTER TABLE POI ADD COLUMN pointCount INTEGER DEFAULT 0 NOT NULL;");
				updatePointCounts(db);
				// Move the per-row points into the blob table before dropping it
				rewriteBlobs(db);

				db.execSQL("DROP TABLE POINTS;");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown so the upgrade is rolled back and the old version kept, not stamped as done.
			throw ex;
		}
	}
}
