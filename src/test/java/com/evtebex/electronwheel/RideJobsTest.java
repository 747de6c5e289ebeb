/*
 * Robolectric tests that drive MainActivity against a WheelStandIn and fixes fed through
 * TestSupport.fix, then check what the ride history stores and what the map and ride list show. A
 * ride is recorded by tapping b_toggle once to start and once to stop. A fix taken before the
 * start tap is not stored, so stored point counts match the fixes after it. getAllSegments and the
 * ride list both put the newest ride first. The main field is set by each test or helper before
 * map and text read it.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evtebex.electronwheel.ridelist.RideListFragment;
import com.evtebex.electronwheel.sqlite.RecLocation;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.sqlite.Segment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import standin.WheelStandIn;

/** Recording rides on the ride map and the ride history. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {
    WheelStandIn wheel = new WheelStandIn("1234567890");
    RideHistoryDataSource rides;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.launchedBefore();
        // Tests seed rides through this source with savedRide and read the stored results back
        // from it directly.
        rides = RideHistoryDataSource.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The one-element array lets the lambda store the map. It is read as soon as getMapAsync
     * returns, so this gives the map only if the callback has already run, and null otherwise.
     */
    GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Reads a TextView of main as a String; main must be set first.
     */
    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void recordingARideStoresItsPointsAndSavesIt() {
        wheel.advertise();
        main = TestSupport.connectFromSettings();
        // High assist and a 3-degree incline are set before recording, so the stored points carry
        // them.
        main.findViewById(R.id.b_assistHigh).performClick();
        wheel.inclineDegrees = 3;
        main.findViewById(R.id.b_rideMap).performClick();
        TestSupport.fix(45.5000, -73.5000);
        main.findViewById(R.id.b_toggle).performClick();
        // Five fixes 0.0005 degrees of latitude apart, about 55.6 m each, far over the 2 m spacing
        // RulesTest checks. All five are stored; the first repeats the start position.
        for (int i = 0; i <= 4; i++) {
            TestSupport.fix(45.5000 + i * 0.0005, -73.5000);
        }
        List<Segment> saved = rides.getAllSegments();
        List<RecLocation> points = rides.getLatLngListForSegment(saved.get(0).getId());
        assertEquals(5, points.size());
        JSONObject point = points.get(4).asJsonObject();
        assertEquals(80, point.optInt("mBatteryLevel"));
        // Assist code 5 is the code getAssistLevel maps to HIGH in RulesTest.
        assertEquals(5, point.optInt("mAssistLevel"));
        assertEquals(3, point.optInt("slope"));
        // The live polyline holds the same five points, and sideStats is shown while recording.
        assertEquals(5, map().getPolylines().get(0).getPoints().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sideStats).getVisibility());

        main.findViewById(R.id.b_toggle).performClick();
        Segment ride = rides.getAllSegments().get(0);
        // The path spans 0.002 degrees of latitude: 0.002 × 111.195 km ≈ 0.222 km.
        assertEquals(0.222, ride.getDistance(), 0.01);
        assertTrue(ride.getDuration() > 0);
        main.findViewById(R.id.b_rideList).performClick();
        ListView list = main.findViewById(android.R.id.list);
        // The list loads off the main thread, so this waits until its single row appears.
        TestSupport.runUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(ride.getId(), list.getAdapter().getItemId(0));
    }

    /** Connects, opens the ride map at a first fix and starts recording; returns the record toggle. */
    ToggleButton startRecording() {
        wheel.advertise();
        main = TestSupport.connectFromSettings();
        main.findViewById(R.id.b_rideMap).performClick();
        TestSupport.fix(45.5000, -73.5000);
        ToggleButton toggle = main.findViewById(R.id.b_toggle);
        toggle.performClick();
        return toggle;
    }

    @Test
    public void aSecondRideMeasuresOnlyItsOwnPath() {
        View toggle = startRecording();
        // The first ride is two fixes at one spot, stopped before the rider moves.
        TestSupport.fix(45.5000, -73.5000);
        toggle.performClick();
        // The rider walks about 550 m before the second ride, whose path is about 56 m.
        toggle.performClick();
        TestSupport.fix(45.5050, -73.5000);
        TestSupport.fix(45.5055, -73.5000);
        toggle.performClick();
        // Index 0 is the second ride, since segments come newest first. 0.0005 degrees is about
        // 0.056 km; counting the walk from 45.5 would give about 0.61 km.
        assertEquals(0.056, rides.getAllSegments().get(0).getDistance(), 0.01);
    }

    @Test
    public void showingASavedRideWhileRecordingStopsTheRecording() {
        // This saved ride is older than the one about to be recorded, so the list shows it at
        // position 1 and the live ride at 0.
        savedRide(0, 0);
        ToggleButton toggle = startRecording();
        TestSupport.fix(45.5005, -73.5000);
        main.findViewById(R.id.b_rideList).performClick();
        ListView list = main.findViewById(android.R.id.list);
        TestSupport.runUntil(() -> list.getAdapter().getCount() == 2);
        // Taps the saved ride, which must turn the record toggle off.
        shadowOf(list).performItemClick(1);
        TestSupport.run(100);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void aRideRecordsOnAcrossARotation() {
        wheel.advertise();
        // Built through a controller so the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.run(500);
        TestSupport.pickWheel(controller.get(), null);
        controller.get().findViewById(R.id.b_rideMap).performClick();
        TestSupport.fix(45.5000, -73.5000);
        controller.get().findViewById(R.id.b_toggle).performClick();
        TestSupport.fix(45.5005, -73.5000);
        TestSupport.fix(45.5010, -73.5000);
        // recreate destroys the activity and builds a new one, as a configuration change does.
        controller.recreate();
        TestSupport.run(500);
        main = controller.get();
        // The new screen shows the ride so far, and goes on recording it.
        assertEquals(2, map().getPolylines().get(0).getPoints().size());
        // A fix after the rotation lands in the same segment, making three stored points.
        TestSupport.fix(45.5015, -73.5000);
        assertEquals(3, rides.getLatLngListForSegment(rides.getAllSegments().get(0).getId()).size());
    }

    @Test
    public void recordingWithoutAWheelShowsTheConnectionDialog() {
        // No wheel advertises here, so nothing is connected.
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.b_rideMap).performClick();
        TestSupport.run(100);
        main.findViewById(R.id.b_toggle).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.t_title);
        assertEquals(main.getString(R.string.map_ble_not_connected_title), title.getText().toString());
        // Refusing to record leaves no segment behind.
        assertTrue(rides.getAllSegments().isEmpty());
    }

    /**
     * Stores one point per incline, each 0.001° north and east of the last and 1 s later. For
     * example, savedRide(0, 0, 10, 10) gives points from 45.500,-73.500 to 45.503,-73.497, all
     * with battery 90 and assist 0.
     */
    long savedRide(int... inclines) {
        long id = rides.createSegment();
        for (int i = 0; i < inclines.length; i++) {
            android.location.Location location = new android.location.Location("gps");
            location.setLatitude(45.5 + i * 0.001);
            location.setLongitude(-73.5 + i * 0.001);
            location.setTime(1000L * (i + 1));
            rides.addLocationPoint(id, location, 90, 0, inclines[i]);
        }
        // tappingASavedRideShowsItOnTheMap reads 3000 and 600 as 3 km and ten minutes.
        rides.saveSegmentStatistics(id, 3000, 600, "1234567890");
        return id;
    }

    /**
     * Opens the ride list on a fresh MainActivity and waits until its adapter object is replaced,
     * which marks the reload as done. The adapter present before the tap is kept only to compare
     * against.
     */
    ListView rideList() {
        main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(android.R.id.list);
        ListAdapter loaded = list.getAdapter();
        main.findViewById(R.id.b_rideList).performClick();
        // The page reloads its rides on a worker thread.
        TestSupport.runUntil(() -> list.getAdapter() != loaded);
        return list;
    }

    @Test
    public void tappingASavedRideShowsItOnTheMap() {
        savedRide(0, 0, 10, 10);
        ListView list = rideList();
        shadowOf(list).performItemClick(0);
        TestSupport.run(100);
        GoogleMap map = map();
        List<Polyline> lines = map.getPolylines();
        // Two lines: the second is red and starts at the second point, the last point at incline
        // 0, one before the first point at incline 10.
        assertEquals(2, lines.size());
        assertEquals(Color.rgb(111, 185, 220), lines.get(0).getColor());
        assertEquals(Color.rgb(255, 0, 0), lines.get(1).getColor());
        assertEquals(new LatLng(45.501, -73.499), lines.get(1).getPoints().get(0));
        // Circles mark the first and last points. The camera's north-east bound is the last point,
        // the farthest north and east.
        assertEquals(new LatLng(45.5, -73.5), map.getCircles().get(0).getCenter());
        assertEquals(new LatLng(45.503, -73.497), map.getCircles().get(1).getCenter());
        assertEquals(new LatLng(45.503, -73.497), map.getCamera().bounds.northeast);
        // The test locale is the US: 3 km is 1.9 miles, ten minutes at 18 km/h is 11 mph.
        assertEquals("1.9", text(R.id.t_distanceValue));
        assertEquals("10", text(R.id.t_durationValue));
        assertEquals("11", text(R.id.t_speedValue));
    }

    @Test
    public void longPressDeleteRemovesARide() {
        savedRide(0, 0);
        // The second ride is newer, so it is row 0 and the older ride is row 1.
        long kept = savedRide(0, 0);
        ListView list = rideList();
        // Long-presses row 1 and picks the first menu item, which deletes the older ride.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.runUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, rides.getAllSegments().size());
        assertEquals(kept, rides.getAllSegments().get(0).getId());
    }

    /**
     * Sends one drag across the middle of the row: down at x 300, move to 200 after 20 ms, up at
     * 100 after 40 ms, 200 px left in all.
     */
    static void swipeLeft(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void swipeLeftThenDeleteRemovesARide() {
        savedRide(0, 0);
        ListView list = rideList();
        swipeLeft(list, list.getChildAt(0));
        View delete = list.getChildAt(0).findViewById(R.id.b_delete);
        // The swipe reveals row 0's delete button.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.runUntil(() -> list.getAdapter().isEmpty());
        assertTrue(list.getAdapter().isEmpty());
        assertTrue(rides.getAllSegments().isEmpty());
    }

    @Test
    public void deleteOnARecycledRowRemovesTheRideItShows() {
        // Twenty rides give the list enough rows to scroll.
        for (int i = 0; i < 20; i++) {
            savedRide(0, 0);
        }
        ListView list = rideList();
        long swiped = list.getAdapter().getItemId(0);
        swipeLeft(list, list.getChildAt(0));
        TestSupport.run(500);
        // Scrolled on, the revealed row is used for another ride.
        for (int i = 0; i < 4; i++) {
            // Four scrolls of 150 px move the list 600 px in all.
            list.scrollListBy(150);
            TestSupport.run(100);
        }
        View shown = null;
        // Finds a row still showing its delete button; if several do, the last one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.b_delete).getVisibility() == View.VISIBLE) {
                shown = list.getChildAt(i);
            }
        }
        // The ride bound to that row now, which is not the one first swiped.
        long shownRide = list.getAdapter().getItemId(list.getPositionForView(shown));
        shown.findViewById(R.id.b_delete).performClick();
        TestSupport.runUntil(() -> list.getAdapter().getCount() == 19);
        List<Long> left = rides.getAllSegments().stream().map(Segment::getId).collect(Collectors.toList());
        assertTrue(left.contains(swiped));
        // The delete removes the ride the row shows, and the swiped ride stays.
        assertFalse(left.contains(shownRide));
    }

    @Test
    public void leavingTheRideListBeforeItReloadsIsSafe() throws InterruptedException {
        savedRide(0, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.b_rideList).performClick();
        TestSupport.run(100);
        ListView list = main.findViewById(android.R.id.list);
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The activity is torn down right after the delete, before the reload that follows it can
        // finish.
        controller.pause().stop().destroy();
        // Waits in real time for work off the main looper, then drains the looper; the delete must
        // still reach the database.
        Thread.sleep(500);
        TestSupport.run(100);
        assertTrue(rides.getAllSegments().isEmpty());
    }
}
