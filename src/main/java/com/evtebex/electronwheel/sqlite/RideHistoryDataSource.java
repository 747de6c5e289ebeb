/*
 * Reads and writes ride history in the tables defined by MySQLiteHelper, through one shared
 * process-wide instance. getInstance opens a writable database once and keeps it open. Callers
 * then create a segment, feed GPS points to addLocationPoint under the returned id, and store
 * totals with saveSegmentStatistics. Later they read segments and their points back as Segment and
 * RecLocation objects. Point recording is filtered by distance against a static last-accepted
 * location that all calls share.
 */
package com.evtebex.electronwheel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**=============================================
 * <p>
 *  骑行记录—数据库路由
 * <p>
 * ==============================================
 */
public class RideHistoryDataSource {
    private static final String TAG = RideHistoryDataSource.class.getSimpleName();

    //==============Instance================
    private static RideHistoryDataSource mInstance = null;

    /**
     * Minimum movement in meters between stored points; a new fix 2.0 m or less from the last
     * accepted one is dropped.
     */
    private static final float MIN_METERS_DISTANCE = 2.0f;
    /**
     * Static and set only in addLocationPoint. So the first point of a new segment is compared
     * with the last point kept from earlier calls, whatever segment that point belonged to.
     */
    private static Location prevLocation = null;

    // Database fields
    private SQLiteDatabase database;//数据库
    private MySQLiteHelper dbHelper;


    //==========================================================================================================
    //-----getInstance    open    mySQLiteHelper
    public static RideHistoryDataSource getInstance(Context ctx) {
        // Created lazily and holds the application context, so the singleton never keeps a
        // shorter-lived context. open runs only here, so every later call shares the same open
        // database.
        if (mInstance == null) {
            //数据库，创建；
            mInstance = new RideHistoryDataSource(ctx.getApplicationContext());
            mInstance.open();
        }
        return mInstance;
    }

    private RideHistoryDataSource(Context context) {
        // dbHelper内的数据库；
        dbHelper = new MySQLiteHelper(context);
    }
    //数据库
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }
    //无需close，单例模式，一用到底；

    //==========================================================================================================
    //-----creat    delete   database.insert   database.query   UPDATE

    public long createSegment() {
        // 路段的时间戳；
        long rightNow = Calendar.getInstance().getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.SEGMENTS_TIMESTAMP,rightNow);
        values.put(MySQLiteHelper.SEGMENTS_WHEEL_ID,"NA");
        // Returns the new _id, or -1 if the insert fails. Distance, duration and uploaded stay
        // null until later updates, and wheel id gets "NA" because that column is not null.
        long segmentId = database.insert(MySQLiteHelper.TABLE_SEGMENTS, null,
                values);
        return segmentId;
    }

    public void deleteSegment(long segmentId) {
        // Points are removed explicitly because the schema's foreign key has no cascade.
        database.delete(MySQLiteHelper.TABLE_SEGMENTS, MySQLiteHelper.SEGMENTS_COLUMN_ID
                + " = " + segmentId, null);
        database.delete(MySQLiteHelper.TABLE_LOCATIONS, MySQLiteHelper.LOCATIONS_SEGMENT
                + " = " + segmentId, null);
    }

    public Segment getSegment(long id) {
        Cursor cursor = database.query(MySQLiteHelper.TABLE_SEGMENTS,
                MySQLiteHelper.allSegmentColumns, MySQLiteHelper.SEGMENTS_COLUMN_ID
                        + " = " + id, null,
                null, null, null);

        // The id is unique, so at most one row matches; that row is converted by position through
        // cursorToSegment.
        cursor.moveToFirst();
        Segment newSegment = cursorToSegment(cursor);
        cursor.close();
        return newSegment;
    }
    // 路段：距离/时间，wheelId
    public void saveSegmentStatistics(long segmentId, double totalDistance, double totalDuration,
                                      String wheelSerialNumber) {

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.SEGMENTS_DISTANCE, totalDistance);
        values.put(MySQLiteHelper.SEGMENTS_DURATION, totalDuration);
        values.put(MySQLiteHelper.SEGMENTS_WHEEL_ID, wheelSerialNumber);
        //where
        String where = MySQLiteHelper.SEGMENTS_COLUMN_ID + " = ?";
        String[] whereArgs = {String.valueOf(segmentId)};
        // avgSpeed is not written; Segment computes it from distance and duration when read.
        database.update(MySQLiteHelper.TABLE_SEGMENTS, values, where, whereArgs);
    }

    public void markSegmentAsBeingUploaded(long segmentId, boolean uploaded) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 because Segment.setUploaded treats only 1 as true.
        if (uploaded) {
            values.put(MySQLiteHelper.SEGMENTS_UPLOADED, 1);
        } else {
            values.put(MySQLiteHelper.SEGMENTS_UPLOADED, 0);
        }

        String where = MySQLiteHelper.SEGMENTS_COLUMN_ID + " = ?";
        String[] whereArgs = {String.valueOf(segmentId)};
        database.update(MySQLiteHelper.TABLE_SEGMENTS, values, where, whereArgs);
    }

    /**
     * All route segments that have been saved to sqlite.
     */
    public List<Segment> getAllSegments() {
        List<Segment> segments = new ArrayList<Segment>();

        // Sorted newest first by start time. An empty table gives an empty list, because
        // isAfterLast is true straight after moveToFirst.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_SEGMENTS,
                MySQLiteHelper.allSegmentColumns, null, null, null, null, MySQLiteHelper.SEGMENTS_TIMESTAMP+" DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Segment segment = cursorToSegment(cursor);
            segments.add(segment);
            cursor.moveToNext();
        }
        cursor.close();
        return segments;
    }

    private Segment cursorToSegment(Cursor cursor) {
        Segment segment = new Segment();
        // Indexes follow MySQLiteHelper.allSegmentColumns; reordering that array without changing
        // these reads would swap fields.
        segment.setId(cursor.getLong(0));
        segment.setDate(cursor.getLong(1));
        segment.setWheelId(cursor.getString(2));
        segment.setDistance(cursor.getDouble(3));
        segment.setDuration(cursor.getDouble(4));
        segment.setUploaded(cursor.getInt(5));
        return segment;
    }

    // 插入路线
    public void addLocationPoint(long segmentId, Location loc, int batteryLevel, int assistLevel, int inclineLevel) {
        // Keeps a point only if it lies more than 2 m from the last accepted fix. For example, a
        // fix 1.5 m away is skipped, and the next fix is then measured from the same earlier
        // point, not from the skipped one.
        if (prevLocation == null) {
            // First point for this segment.
            prevLocation = loc;
        } else {
            if (prevLocation.distanceTo(loc) > MIN_METERS_DISTANCE) {
                // Good distance from previous location.
                prevLocation = loc;
            }
            else {
                Log.i(TAG, "Must travel at least " + MIN_METERS_DISTANCE + " meters to save data point.");
                return;
            }
        }
        Log.v(TAG, "Adding point to segment:"+ segmentId);
        ContentValues values = new ContentValues();
        // The fix's own time becomes the row key, so two fixes with the same time cannot both be
        // stored; the second insert returns -1 and is logged below.
        long timestamp = loc.getTime();
        values.put(MySQLiteHelper.LOCATIONS_SEGMENT, segmentId);
        values.put(MySQLiteHelper.LOCATIONS_TIMESTAMP, timestamp);
        //位置
        values.put(MySQLiteHelper.LOCATIONS_LATITUDE, loc.getLatitude());
        values.put(MySQLiteHelper.LOCATIONS_LONGITUDE, loc.getLongitude());
        values.put(MySQLiteHelper.LOCATIONS_ALTITUDE, loc.getAltitude());
        //电池和骑行状态
        values.put(MySQLiteHelper.LOCATIONS_BATTERY, batteryLevel);
        values.put(MySQLiteHelper.LOCATIONS_INCLINE, inclineLevel);
        values.put(MySQLiteHelper.LOCATIONS_ASSIST, assistLevel);

        long insertId = database.insert(MySQLiteHelper.TABLE_LOCATIONS, null,
                values);
        if (insertId < 0) {
            Log.e(TAG, "Failed to insert new row");
        }
    }

    /**
     * 根据segmentId查询路线；
     *
     * @param segmentId
     */
    public List<RecLocation> getLatLngListForSegment(long segmentId) {
        List<RecLocation> locations = new ArrayList<RecLocation>();
        // Points come back in ascending timestamp order. No matching rows or a null cursor both
        // give an empty list after a log line.
        String WHERE = MySQLiteHelper.LOCATIONS_SEGMENT + " = ?";
        String[] WHERE_ARGS = {String.valueOf(segmentId)};
        String ORDER_BY = MySQLiteHelper.LOCATIONS_TIMESTAMP;
        Cursor cursor = database.query(MySQLiteHelper.TABLE_LOCATIONS,
                MySQLiteHelper.latLngLocationColumns, WHERE, WHERE_ARGS, null,
                null, ORDER_BY);
        if (cursor == null) {
            Log.e(TAG, "Query failed, no cursor returned.");
        }
        else if (!cursor.moveToFirst()) {
            Log.e(TAG, "Failed to move cursor forward.");
        }
        else {
            do {
                RecLocation rLoc = cursorToRecLocation(cursor);
                locations.add(rLoc);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return locations;
    }

    //cursor->经纬度
    private LatLng cursorToLatLng(Cursor cursor) {
        double latitude = cursor.getDouble(0);
        double longitude = cursor.getDouble(1);
        LatLng location = new LatLng(latitude, longitude);
        return location;
    }
    //cursor->经纬度/电池/骑行状态
    private RecLocation cursorToRecLocation(Cursor cursor) {
        // Reads by position in latLngLocationColumns; the constructor takes assist before incline,
        // unlike the column order.
        long timestamp = cursor.getLong(0);
        int batteryLevel = cursor.getInt(1);
        int inclineLevel = cursor.getInt(2);
        int assistLevel = cursor.getInt(3);
        double latitude = cursor.getDouble(4);
        double longitude = cursor.getDouble(5);
        double altitude = cursor.getDouble(6);

        RecLocation rLoc = new RecLocation(timestamp, latitude, longitude, altitude, batteryLevel, assistLevel, inclineLevel);
        Log.v(TAG, rLoc.asJsonObject().toString());
        return rLoc;
    }


}
