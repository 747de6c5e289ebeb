package com.evtebex.electronwheel.sqlite;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point read back from the locations table.
 */
public class RecLocation {
    private LatLng latLng;
    private int batteryLevel;
    private int inclineLevel;
    private int assistLevel;
    private Date timestamp;
    private Double altitude;

    public RecLocation(long timestampLong, double latitude, double longitude, double altitude, int batteryLevel, int assistLevel, int inclineLevel) {
        timestamp = new Date(timestampLong);
        latLng = new LatLng(latitude, longitude);
        this.altitude = altitude;
        this.batteryLevel = batteryLevel;
        this.assistLevel = assistLevel;
        this.inclineLevel = inclineLevel;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getIncline() {
        return inclineLevel;
    }

    public Double getAltitude() {
        // stored altitude plus a fixed 40 m offset
        return this.altitude + 40.0;
    }

    /**
     * Formats the point as a JSON object.
     * @return the object, or null if it could not be built
     */
    public JSONObject asJsonObject() {
        JSONObject res = new JSONObject();
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The 'Z' marks UTC, so the time is formatted in UTC.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            res.put("timestamp", df.format(timestamp));
            res.put("latitude", latLng.latitude);
            res.put("longitude", latLng.longitude);
            // These key names are the output format. Altitude is not included.
            res.put("slope",inclineLevel);
            res.put("mBatteryLevel", batteryLevel);
            res.put("mAssistLevel",assistLevel);
        } catch (JSONException e) {
            res = null;
        }
        return res;
    }
}
