/*
 * Checks the uploads and the wheel activation that go through the web API, with ApiServerStandIn
 * answering at the app's aws_server_url. setUp gives each test a fresh app start and a new server,
 * whose trips, logUploads and registrations lists record what arrived; tearDown stops it. Requests
 * finish off the main thread, so each test waits with TestSupport.runUntil. That wait gives up
 * silently after 400 rounds of 25 ms, leaving the assertions that follow to fail.
 */
package com.evtebex.electronwheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Location;
import android.widget.TextView;

import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.util.AwsServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpServer;

import standin.ApiServerStandIn;
import standin.WheelStandIn;

/** The jobs that go through the app's web API. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    ApiServerStandIn server;
    RideHistoryDataSource rides;

    @Before
    public void setUp() throws IOException {
        TestSupport.launchedBefore();
        // Bound to the address the app itself calls, so its requests reach this server.
        server = new ApiServerStandIn(RuntimeEnvironment.getApplication().getString(R.string.aws_server_url));
        // The same singleton the app uses, created again after newStart cleared it.
        rides = RideHistoryDataSource.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadAllTripDataPostsEachRideWithItsWaypointsAndMarksIt() throws Exception {
        long id = rides.createSegment();
        // Three fixes, 0.001 degrees of latitude and one second apart, timed at 1000, 2000 and
        // 3000 ms.
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(45.5 + i * 0.001);
            location.setLongitude(-73.5);
            location.setTime(1000L * (i + 1));
            rides.addLocationPoint(id, location, 70, 0, 1);
        }
        rides.saveSegmentStatistics(id, 2000, 300, "1234567890");
        AwsServerApi.uploadAllTripData();
        // The uploaded flag is polled because the upload finishes on another thread.
        TestSupport.runUntil(() -> rides.getSegment(id).getUploaded());
        assertTrue(rides.getSegment(id).getUploaded());
        assertEquals(1, server.trips.size());
        assertEquals("1234567890", server.trips.get(0).getString("wheelSerial"));
        // The one trip carries the serial and all three waypoints.
        assertEquals(3, server.trips.get(0).getJSONArray("waypoints").length());
    }

    @Test
    public void uploadApplicationLogsPostsEachLogFileThenFlushes() throws IOException {
        // A second log file, in the cache directory beside the current one.
        File older = new File(RuntimeEnvironment.getApplication().getCacheDir(), "older.log");
        try (FileWriter out = new FileWriter(older)) {
            out.write("an older log");
        }
        AwsServerApi.uploadApplicationLogs();
        TestSupport.runUntil(() -> !older.exists());
        // Two bodies arrive, one of them holding the older file's text; the older file is then
        // deleted and the current log emptied to zero bytes.
        assertEquals(2, server.logUploads.size());
        assertTrue(server.logUploads.stream().anyMatch(body -> body.contains("an older log")));
        assertFalse(older.exists());
        assertEquals(0, AppEventLogger.getAppLogFilePath().length());
    }

    /** Connects, asks for automatic activation, and sees the refusal shown. */
    static MainActivity activateAutomatically() {
        new WheelStandIn("1234567890").advertise();
        // Connecting brings up the activation prompt; its b_right opens the next dialog, whose
        // b_right sends the request.
        MainActivity main = TestSupport.connectFromSettings();
        WheelJobsTest.click(ShadowDialog.getLatestDialog(), R.id.b_right);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        // Waits for a dialog with a t_message view, which comes only after the HTTP answer.
        TestSupport.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.t_message) != null);
        Dialog refusal = ShadowDialog.getLatestDialog();
        // The same title and message are asserted whether the server refuses or answers every
        // request with 503.
        assertEquals("wheel activation error", ((TextView) refusal.findViewById(R.id.t_title)).getText().toString());
        assertEquals("This Electron Wheel has already been registered to a different user.",
                ((TextView) refusal.findViewById(R.id.t_message)).getText().toString());
        return main;
    }

    @Test
    public void automaticActivationShowsTheServersRefusal() {
        MainActivity main = activateAutomatically();
        // Exactly one registration reached the server, and the connect button is usable again.
        assertEquals(1, server.registrations.size());
        assertTrue(main.findViewById(R.id.b_connect).isEnabled());
    }

    @Test
    public void automaticActivationShowsAFailedRequest() throws IOException {
        // Stopped first so its port is free for the server below.
        server.stop();
        // The web API is down: every request is answered 503.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(RuntimeEnvironment.getApplication().getString(R.string.aws_server_url)).getPort()), 0);
        down.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            activateAutomatically();
        } finally {
            // Stopped with no delay even when an assertion fails, freeing the port.
            down.stop(0);
        }
    }
}
