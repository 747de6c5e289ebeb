/*
 * Robolectric tests of the rules the app's features rest on. They cover scan-record names, the
 * format and pacing of unlock commands, refusal of short wheel replies, firmware upgrade checks,
 * and speed, distance and incline from wheel metrics. They also cover assist codes, board
 * versions, point spacing and order in the ride history, JSON output, and the choice of units by
 * locale. Tests that change the default locale or time zone rely on the @After method to restore
 * them, because JVM defaults carry over to later tests. Private fields are reached through
 * ReflectionHelpers, so renaming mGattCallback or mFirmwareVersion breaks these tests.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.location.Location;
import android.widget.TextView;

import com.evtebex.electronwheel.bluetooth.EwBleDevice;
import com.evtebex.electronwheel.sqlite.RecLocation;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.sqlite.Segment;
import com.evtebex.electronwheel.util.EWScanRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.WheelStandIn;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One advertising field written as space-separated hex. scanRecordNames shows that a name is
     * parsed only when a record starts with this field.
     */
    static final String UUID_FIELD = "11 07 24 e1 66 4c 34 ba af 83 88 48 71 f2 90 3f cd 22";

    /**
     * Trimming and splitting on runs of spaces allow uneven spacing. Each token is parsed in base
     * 16 and cast to a byte, which keeps the low 8 bits, so "ff" becomes -1.
     */
    static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    @Test
    public void scanRecordNames() {
        assertEquals("1234567890", EWScanRecord.parseScanRecord(bytes(UUID_FIELD + " 09 ff 12 34 56 78 90 00 00 00")));
        assertEquals("XXEW-WHEEL", EWScanRecord.parseScanRecord(bytes(UUID_FIELD + " 09 ff 45 57 2d 57 48 45 45 4c")));
        // No name without the field or with it after the name record, and none from a name record
        // cut short.
        assertNull(EWScanRecord.parseScanRecord(bytes("09 ff 12 34 56 78 90 00 00 00")));
        assertNull(EWScanRecord.parseScanRecord(bytes("09 ff 12 34 56 78 90 00 00 00 " + UUID_FIELD)));
        assertNull(EWScanRecord.parseScanRecord(bytes(UUID_FIELD + " 09 ff 12 34 56")));
    }

    /**
     * Connects the given wheel through the settings flow and returns the wheel AppManager then
     * holds as connected.
     */
    EwBleDevice connect(WheelStandIn wheel) {
        TestSupport.launchedBefore();
        wheel.advertise();
        TestSupport.connectFromSettings();
        return AppManager.getInstance().getConnectedWheel();
    }

    /**
     * The bytes last written on the first GATT connection to the wheel's address, read as UTF-8.
     * That connection must already exist.
     */
    static String written(WheelStandIn wheel) {
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(wheel.address))
                .getBluetoothGatts().get(0);
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void unlockCodesGoOutAs16CharactersOneCommandAtATime() {
        WheelStandIn wheel = new WheelStandIn("1234567890");
        EwBleDevice device = connect(wheel);
        // Two unlocks in a row: the second goes out only after the first, once the scheduler runs.
        device.unlockWheel("ABC");
        device.unlockWheel("ABCDEFGHIJKLMNOPQRST");
        // "APL0" plus "ABC" padded with '0' to 16 characters, 20 characters in all.
        assertEquals("APL0ABC0000000000000", written(wheel));
        TestSupport.run(100);
        // The 20-letter code is cut to its first 16 letters.
        assertEquals("APL0ABCDEFGHIJKLMNOP", written(wheel));
    }

    @Test
    public void tooShortRepliesAreRefused() {
        EwBleDevice device = connect(new WheelStandIn("1234567890"));
        // Calls the private GATT callback directly, as if the wheel had sent each reply.
        BluetoothGattCallback callback = ReflectionHelpers.getField(device, "mGattCallback");
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(
                java.util.UUID.fromString("e7add780-b042-4876-aae1-112855353cc1"), 0, 0);
        for (String shortReply : new String[] {"AR", "ARS0987", "ARL", "ARP0"}) {
            reply.setValue(shortReply);
            callback.onCharacteristicChanged(null, reply);
        }
        // None of the four replies changes serial number, mode or incline.
        assertEquals("1234567890", device.getSerialNumber());
        assertFalse(device.isInNormalMode());
        assertEquals(0, device.getCurrentIncline());
    }

    @Test
    public void firmwareUpgradeThresholds() {
        EwBleDevice device = connect(new WheelStandIn("1234567890"));
        AppManager appManager = AppManager.getInstance();
        // The version left by connecting asks for an upgrade. Overwriting the private field lets
        // each of the three strings below be checked, and each gives false.
        assertTrue(appManager.firmwareUpgradeNeeded());
        ReflectionHelpers.setField(device, "mFirmwareVersion", "B829A844");
        assertFalse(appManager.firmwareUpgradeNeeded());
        ReflectionHelpers.setField(device, "mFirmwareVersion", "B834A823");
        assertFalse(appManager.firmwareUpgradeNeeded());
        ReflectionHelpers.setField(device, "mFirmwareVersion", "B835A845");
        assertFalse(appManager.firmwareUpgradeNeeded());
    }

    @Test
    public void speedDistanceAndIncline() {
        // A wheel with no Bluetooth device, fed metrics directly.
        ElectronWheel wheel = new EwBleDevice(null, "1234567890");
        wheel.updateMetrics(-1, 0, 100, 0);
        // -1 as the first argument reads as speed 0.
        assertEquals(0, wheel.getCurrentSpeed(), 0);
        // 2.01 m a turn at 0.1 s a turn is 72.4 km/h; 100 turns after the baseline of 100.
        wheel.updateMetrics(10_000_000, 155, 200, 0);
        assertEquals(72.4, wheel.getCurrentSpeed(), 0.1);
        // 100 turns × 2.0106 m = 201.06 m.
        assertEquals(201.06, wheel.getTripDistance(), 0.01);
        assertEquals(15, wheel.getCurrentIncline());
        // With the turn count still at 200, speed reads 0. An incline of -201 reads 0, while 155
        // and -155 read 15 and -15.
        wheel.updateMetrics(5_000_000, -201, 200, 0);
        assertEquals(0, wheel.getCurrentSpeed(), 0);
        assertEquals(0, wheel.getCurrentIncline());
        wheel.updateMetrics(5_000_000, -155, 200, 0);
        assertEquals(-15, wheel.getCurrentIncline());
    }

    @Test
    public void assistLevelCodesAndBoardVersions() {
        ElectronWheel wheel = new EwBleDevice(null, "1234567890");
        // Codes map in order: -128 OFF, -127 ECO, -5 LOW, 0 NORMAL, 5 HIGH, and 7 UNKNOWN.
        int[] codes = {-128, -127, -5, 0, 5, 7};
        ElectronWheel.ASSIST_LEVEL[] levels = {ElectronWheel.ASSIST_LEVEL.OFF, ElectronWheel.ASSIST_LEVEL.ECO,
                ElectronWheel.ASSIST_LEVEL.LOW, ElectronWheel.ASSIST_LEVEL.NORMAL, ElectronWheel.ASSIST_LEVEL.HIGH,
                ElectronWheel.ASSIST_LEVEL.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            wheel.mAssistLevel = codes[i];
            assertEquals(levels[i], wheel.getAssistLevel());
        }
        ElectronWheel.BoardVersion version = new ElectronWheel.BoardVersion("B834A844");
        assertEquals(834, version.bleVer);
        assertEquals(844, version.lpcVer);
        // With underscores in place of the first number, lpcVer is also 0. An empty string gives
        // bleVer 0.
        assertEquals(0, new ElectronWheel.BoardVersion("B____A844").lpcVer);
        assertEquals(0, new ElectronWheel.BoardVersion("").bleVer);
        // Against 834/844, the pair (845, 833) is newer and (844, 834) is not.
        assertTrue(new ElectronWheel.BoardVersion(845, 833).isNewerThan(version));
        assertFalse(new ElectronWheel.BoardVersion(844, 834).isNewerThan(version));
    }

    @Test
    public void ridePointsKeep2MetresApartAndRidesListNewestFirst() throws Exception {
        TestSupport.launchedBefore();
        RideHistoryDataSource rides = RideHistoryDataSource.getInstance(RuntimeEnvironment.getApplication());
        long older = rides.createSegment();
        // The 5 ms pause gives the two segments different creation times, so their order is fixed.
        Thread.sleep(5);
        long newer = rides.createSegment();
        // 111,195 m per degree of latitude turns these into points due north. Measured from the
        // last kept point, 0 stays, 1.5 drops, 2.5 stays, 4.0 drops (1.5 m away) and 6.6 stays
        // (4.1 m away): three points.
        double[] metresNorth = {0, 1.5, 2.5, 4.0, 6.6};
        for (int i = 0; i < metresNorth.length; i++) {
            Location location = new Location("gps");
            location.setLatitude(45.5 + metresNorth[i] / 111_195.0);
            location.setLongitude(-73.5);
            location.setTime(1000L * (i + 1));
            rides.addLocationPoint(newer, location, 50, 0, 0);
        }
        assertEquals(3, rides.getLatLngListForSegment(newer).size());
        List<Segment> all = rides.getAllSegments();
        assertEquals(Arrays.asList(newer, older), Arrays.asList(all.get(0).getId(), all.get(1).getId()));
        rides.deleteSegment(newer);
        assertEquals(1, rides.getAllSegments().size());
        // Deleting a segment also removes its points.
        assertTrue(rides.getLatLngListForSegment(newer).isEmpty());
    }

    @Test
    public void segmentAndPointJson() throws Exception {
        // The times are sent in UTC, wherever the phone is.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        Segment segment = new Segment();
        segment.setId(7);
        segment.setDate(0);
        segment.setWheelId("1234567890");
        segment.setDistance(2500);
        segment.setDuration(0);
        // Zero duration gives an average of 0 instead of a division by zero.
        assertEquals(0, segment.getAvgSpeed(), 0);
        segment.setDuration(300);
        // 2500 m in 300 s is 8.33 m/s, which is 30 km/h.
        assertEquals(30, segment.getAvgSpeed(), 0.001);
        JSONObject json = segment.asJsonObject("phone");
        // The JSON gives distance in km (2.5) and duration in minutes (300 s is 5.0).
        assertEquals(2.5, json.getDouble("totalDistance"), 0);
        assertEquals(5.0, json.getDouble("totalDuration"), 0);
        assertEquals(0, json.getJSONArray("waypoints").length());
        assertEquals("1970-01-01T00:00:00.000Z", json.getString("startTime"));
        JSONObject point = new RecLocation(0, 45.5, -73.5, 30, 77, 5, 3).asJsonObject();
        assertEquals("1970-01-01T00:00:00.000Z", point.getString("timestamp"));
        assertEquals(77, point.getInt("mBatteryLevel"));
        assertEquals(5, point.getInt("mAssistLevel"));
        assertEquals(3, point.getInt("slope"));
        // Point JSON carries no altitude key.
        assertFalse(point.has("altitude"));
    }

    /**
     * Puts back the US locale and the JVM's original default time zone, which other tests expect.
     */
    @After
    public void defaultLocale() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(null);
    }

    @Test
    public void imperialUnitsOnlyInTheUsLiberiaAndMyanmar() {
        for (String country : new String[] {"US", "LR", "MM"}) {
            assertTrue(AppManager.UnitLocale.getFrom(new Locale("en", country)) == AppManager.UnitLocale.Imperial);
        }
        assertTrue(AppManager.UnitLocale.getFrom(Locale.UK) == AppManager.UnitLocale.Metric);
        // With a German default locale, both the dashboard and the ride map must show metric
        // units.
        Locale.setDefault(Locale.GERMANY);
        TestSupport.launchedBefore();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.b_dashboard).performClick();
        assertEquals("km/h", ((TextView) main.findViewById(R.id.t_speed_unit)).getText().toString());
        main.findViewById(R.id.b_rideMap).performClick();
        assertEquals("km", ((TextView) main.findViewById(R.id.t_distanceUnit)).getText().toString());
    }
}
