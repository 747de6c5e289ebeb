/*
 * Holds one recorded ride as read from the segments table and turns its stored units into display
 * and upload values. Distance is kept in meters and duration in seconds; the getters return
 * kilometers and seconds. asJsonObject builds the upload object with minutes and a UTC start time.
 */
package com.evtebex.electronwheel.sqlite;

import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**===============================================
 *  路段；初步定为：
 *  ：时间/总距离/平均速度/耗时/
 *
 * ===============================================
 */

public class Segment {
        static final String TAG = Segment.class.getSimpleName();

    private long id;
    private Date date;
    private String wheelId;

    private double distance;
    private double duration;

    private boolean uploaded;

    public String getWheelId() {
        return wheelId;
    }

    public void setWheelId(String wheelId) {
        this.wheelId = wheelId;
    }

    public double getDistance() {//米转换成公里
        // Meters to kilometers, e.g. 5230 m gives 5.23.
        return distance / 1000;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {//秒
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        // Only 1 counts as uploaded; 0 or any other value gives false.
        this.uploaded = (uploaded == 1);
    }

    public double getAvgSpeed() {
        if (duration == 0)
            return 0;
        // m/s times 3.6 gives km/h: 5000 m over 1000 s is 5 m/s, which gives 18.0. A zero duration
        // returns 0 instead of dividing.
        return  (distance / duration)*3.6;//m/s==>km/h
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        // A missing date is replaced by the current time and kept, so later calls return that same
        // substitute.
        if (date == null) {
            Log.e(TAG, "Date is null!");
            date = new Date();
        }
        return date;
    }

    public String getLabel() {
        DateFormat dateFormat = new DateFormat();
        // Formats in the device's local time zone, unlike the UTC time in asJsonObject.
        return dateFormat.format("HH:mm a EEEE, MMMM dd", getDate()).toString();
    }

    public void setDate(long date) {
        this.date = new Date(date);
    }

    /**
     *整合为Jason格式；
     */
    public JSONObject asJsonObject(String deviceId) {
        JSONObject res = new JSONObject();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The 'Z' marks UTC, so the time is formatted in UTC.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            res.put("tripId", getId());
            res.put("wheelSerial", getWheelId());
            res.put("deviceId",deviceId);
            // Formats the date field directly, without getDate's fallback. Duration goes out in
            // minutes, e.g. 1800 s becomes 30.0, and waypoints is always an empty array.
            res.put("startTime", df.format(date));
            res.put("totalDistance", getDistance());// km
            res.put("totalDuration", getDuration()/60.0);// mins
            res.put("waypoints", new JSONArray());

        } catch (JSONException e) {
            res = null;
        }
        return res;
    }

}
