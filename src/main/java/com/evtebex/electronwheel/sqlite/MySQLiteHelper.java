/*
 * Defines the SQLite schema for recorded rides and creates it through SQLiteOpenHelper: one
 * segments row per ride, and many locations rows per segment. The public column names and column
 * arrays are shared with the data source, whose cursor readers pick values by their position in
 * those arrays. Any change of schema version wipes both tables instead of migrating them.
 */
package com.evtebex.electronwheel.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = MySQLiteHelper.class.getSimpleName();

    public static final String TABLE_SEGMENTS = "segments";
    public static final String SEGMENTS_COLUMN_ID = "_id";
    public static final String SEGMENTS_TIMESTAMP = "timestamp";
    public static final String SEGMENTS_WHEEL_ID = "wheelId";
    public static final String SEGMENTS_DISTANCE = "distance";
    public static final String SEGMENTS_AVG_SPEED = "avgSpeed";
    public static final String SEGMENTS_DURATION = "duration";
    public static final String SEGMENTS_UPLOADED = "uploaded";

    /**
     * Order matters: cursorToSegment reads indexes 0 to 5 as id, timestamp, wheel id, distance,
     * duration and uploaded. avgSpeed is a table column but is not selected here.
     */
    public static final String[] allSegmentColumns = {SEGMENTS_COLUMN_ID, SEGMENTS_TIMESTAMP, SEGMENTS_WHEEL_ID, SEGMENTS_DISTANCE,
            SEGMENTS_DURATION, SEGMENTS_UPLOADED};

    public static final String TABLE_LOCATIONS = "locations";
    public static final String LOCATIONS_SEGMENT = "segmentId";
    public static final String LOCATIONS_TIMESTAMP = "timestamp";
    public static final String LOCATIONS_LATITUDE = "latitutde";
    public static final String LOCATIONS_LONGITUDE = "longitude";
    public static final String LOCATIONS_ALTITUDE = "altitude";
    public static final String LOCATIONS_BATTERY = "battery";
    public static final String LOCATIONS_INCLINE = "incline";
    public static final String LOCATIONS_ASSIST = "assistLevel";

    /**
     * Order matters: cursorToRecLocation reads timestamp, battery, incline, assist, latitude,
     * longitude and altitude at indexes 0 to 6.
     */
    public static final String[] latLngLocationColumns = {LOCATIONS_TIMESTAMP, LOCATIONS_BATTERY, LOCATIONS_INCLINE, LOCATIONS_ASSIST, LOCATIONS_LATITUDE,
            LOCATIONS_LONGITUDE, LOCATIONS_ALTITUDE};

    private static final String DATABASE_NAME = "rides.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which erases every stored
     * ride.
     */
    private static final int DATABASE_VERSION = 8;

    // Database creation sql statement
    private static final String DATABASE_CREATE_SEGMENTS = "create table " + TABLE_SEGMENTS
            + "("+ SEGMENTS_COLUMN_ID+" integer primary key autoincrement,"
            + SEGMENTS_TIMESTAMP+" integer not null, "
            + SEGMENTS_WHEEL_ID+" text not null, "
            + SEGMENTS_DISTANCE+" real, "
            + SEGMENTS_DURATION+" real, "
            + SEGMENTS_AVG_SPEED+" real, "
            + SEGMENTS_UPLOADED+" integer "+ ");";

    /**
     * A point's timestamp is the primary key, so insert refuses a second point with the same
     * millisecond time.
     */
    private static final String DATABASE_CREATE_LOCATIONS = "create table " + TABLE_LOCATIONS
            + "("+ LOCATIONS_TIMESTAMP+" integer primary key, "

            + LOCATIONS_SEGMENT+" integer not null, "

            + LOCATIONS_LATITUDE+" real not null, "
            + LOCATIONS_LONGITUDE+" real not null, "
            + LOCATIONS_ALTITUDE+" real not null, "
            + LOCATIONS_BATTERY+" integer, "
            + LOCATIONS_INCLINE+" integer, "
            + LOCATIONS_ASSIST+" integer, "

            + "FOREIGN KEY("+LOCATIONS_SEGMENT+") REFERENCES "+TABLE_SEGMENTS+"("+ SEGMENTS_COLUMN_ID+")"+
            ");";


    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when rides.db does not exist yet. The FOREIGN KEY clause is not enforced
        // unless foreign keys are turned on for the connection, which this helper doesn't do, so
        // deleting a segment does not by itself remove its points.
        database.execSQL(DATABASE_CREATE_SEGMENTS);
        database.execSQL(DATABASE_CREATE_LOCATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEGMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        onCreate(db);
    }
}
